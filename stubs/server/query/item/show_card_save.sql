insert into label_log (str_code, itm_code, kind, qty, prt_sprc, emp_no)
select :xstrcode, itm_code, 'show_card', case when :qty = '' then 1 else cast(:qty as int) end, sprc, :id from item where scan_code = :scan_code;
