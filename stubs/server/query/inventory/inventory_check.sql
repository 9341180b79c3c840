--empty: 등록되지 않은 상품입니다
select i.itm_code, i.itm_name, i.end_ind, i.gre_type, coalesce(s.qty, 0) hqty
  from item i left join stock s on s.str_code = :xstrcode and s.itm_code = i.itm_code
 where i.scan_code = :scan_code;
