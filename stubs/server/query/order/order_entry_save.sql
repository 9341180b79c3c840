insert into ord_work (emp_no, kind, str_code, dates, itm_code, sup_str_code, qty)
values (:id, 'ORDER', :xstrcode, :dates, :itm_code, '', :qty);
