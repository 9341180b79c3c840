-- A whole code finds one item; the start of a code lists the items it begins; a row opens its sales report.
--list// row_height:34 | sub_code:item.ItemSales | itm_name__s150:상품명 | sprc__n70__RIGHT:판매가 | qty__n60__#1E5AA8:재고
--empty: 등록되지 않은 상품입니다
select i.itm_code, i.scan_code, i.itm_name, i.sprc, coalesce(s.qty, 0) qty, i.itm_code sub_code
  from item i left join stock s on s.str_code = :xstrcode and s.itm_code = i.itm_code
 where :scan_code <> '' and i.scan_code like :scan_code || '%'
 order by i.scan_code;
