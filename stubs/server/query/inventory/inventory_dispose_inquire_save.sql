merge into inv_entry (kind, str_code, dates, itm_code, qty, emp_no) key (kind, str_code, dates, itm_code)
values ('DISPOSE', :xstrcode, :dates, :itm_code, :qty, :id);
