-- The employee of the store, on a device registered to that store; the app checks the password and use flag.
--empty: 등록되지 않은 장비 또는 사용자입니다
select s.str_code, s.str_name, s.corp_fg, e.emp_no, e.emp_name, e.emp_pwd, e.use_flag, d.device_no
  from emp e join store s on s.str_code = e.str_code join device d on d.str_code = s.str_code and d.device_no = :xdeviceno
 where s.str_code = :xstrcode and e.emp_no = :id;
