-- The employee's rows of an earlier send that did not finish are dropped.
delete from ord_work where emp_no = :id and kind = 'PUR_N';
