merge into ord (kind, str_code, dates, itm_code, sup_str_code, qty, emp_no) key (kind, str_code, dates, itm_code, sup_str_code)
select kind, str_code, dates, itm_code, sup_str_code, qty, emp_no from ord_work where emp_no = :id and kind = 'PUR_O';
merge into stock (str_code, itm_code, qty) key (str_code, itm_code)
select w.str_code, w.itm_code, coalesce(s.qty, 0) + w.qty
  from ord_work w left join stock s on s.str_code = w.str_code and s.itm_code = w.itm_code
 where w.emp_no = :id and w.kind = 'PUR_O';
delete from ord_work where emp_no = :id and kind = 'PUR_O';
