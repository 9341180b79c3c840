merge into inv_entry (kind, str_code, dates, itm_code, qty, emp_no) key (kind, str_code, dates, itm_code)
values ('CHECK', :xstrcode, :dates, :itm_code, :qty, :id);
