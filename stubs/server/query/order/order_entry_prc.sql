merge into ord (kind, str_code, dates, itm_code, sup_str_code, qty, emp_no) key (kind, str_code, dates, itm_code, sup_str_code)
select kind, str_code, dates, itm_code, sup_str_code, qty, emp_no from ord_work where emp_no = :id and kind = 'ORDER';
delete from ord_work where emp_no = :id and kind = 'ORDER';
