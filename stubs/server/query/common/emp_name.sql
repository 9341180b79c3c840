select emp_no, emp_name from emp where emp_no = :emp_no;
