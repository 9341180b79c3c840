-- Daily sales of the chosen item; a returned quantity shows in red.
--// row_height:34 | sale_date__d100:일자 | qty__n60:수량 | amt__n90:금액 | price__n80:단가?amt__n90/qty__n60
select s.sale_date, s.qty || case when s.qty < 0 then '##D32F2F' else '' end qty, s.amt, 0 price
  from sales s
 where s.str_code = :xstrcode and s.itm_code = :sub_code and s.sale_date between :fdates and :tdates
 order by s.sale_date;
