-- A disposal takes its quantity off the stock.
merge into inv_entry (kind, str_code, dates, itm_code, qty, emp_no) key (kind, str_code, dates, itm_code)
values ('DISPOSE', :xstrcode, :dates, :itm_code, :qty, :id);
merge into stock (str_code, itm_code, qty) key (str_code, itm_code)
select :xstrcode, :itm_code, coalesce((select qty from stock where str_code = :xstrcode and itm_code = :itm_code), 0) - :qty;
