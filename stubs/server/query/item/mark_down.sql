--empty: 등록되지 않은 상품입니다
select itm_code, itm_name, sprc hs_sprc from item where scan_code = :scan_code;
