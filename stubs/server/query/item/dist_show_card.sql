-- Items of the distribution centre's stock.
--empty: 물류센터에 없는 상품입니다
select i.itm_code, i.itm_name, i.sprc, i.remarks from item i join stock s on s.itm_code = i.itm_code and s.qty > 0
 where i.scan_code = :scan_code and s.str_code = :xstrcode;
