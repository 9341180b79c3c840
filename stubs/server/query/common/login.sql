-- The employee of the store, on a device registered to that store; pwd_flag says whether the password sent matches
-- (the stored one is never sent), and the app checks it and the use flag.
--empty: 등록되지 않은 장비 또는 사용자입니다
select s.str_code, s.str_name, s.corp_fg, e.emp_no, e.emp_name, e.use_flag,
       case when e.emp_pwd = :pwd then 'Y' else 'N' end pwd_flag, d.device_no
  from emp e join store s on s.str_code = e.str_code join device d on d.str_code = s.str_code and d.device_no = :xdeviceno
 where s.str_code = :xstrcode and e.emp_no = :id;
