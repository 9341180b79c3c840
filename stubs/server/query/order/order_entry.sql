--empty: 등록되지 않은 상품입니다
select i.itm_code, i.itm_name, i.ord_unit, i.end_ind, i.ord_term, i.ord_flag
  from item i
 where i.scan_code = :scan_code;
