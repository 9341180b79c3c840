--empty: 등록되지 않은 상품입니다
select i.itm_code, i.itm_name, i.end_ind
  from item i
 where i.scan_code = :scan_code;
