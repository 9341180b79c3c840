-- Confirming makes the counted quantity the stock.
merge into inv_entry (kind, str_code, dates, itm_code, qty, emp_no) key (kind, str_code, dates, itm_code)
values ('CHECK', :xstrcode, :dates, :itm_code, :qty, :id);
merge into stock (str_code, itm_code, qty) key (str_code, itm_code) values (:xstrcode, :itm_code, :qty);
