insert into ord_work (emp_no, kind, str_code, dates, itm_code, sup_str_code, qty)
values (:id, 'SUP_OUT', :xstrcode, :dates, :itm_code, :sup_str_code, :qty);
