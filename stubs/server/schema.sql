-- Tables of the business server stand-in (H2).
create table store (str_code varchar(4) primary key, str_name varchar(40) not null, str_type char(1) not null, corp_fg char(1) not null);
create table device (str_code varchar(4) not null, device_no varchar(2) not null, primary key (str_code, device_no));
create table emp (emp_no varchar(7) primary key, str_code varchar(4) not null references store, emp_name varchar(40) not null,
  emp_pwd varchar(20) not null, use_flag char(1) not null);
create table menu (seq int primary key, group_id varchar(20) not null, program_id varchar(40) not null, program_name varchar(40) not null);
create table codes (code_id varchar(20), code varchar(20), name varchar(40) not null, seq int not null, primary key (code_id, code));
create table item (itm_code varchar(8) primary key, scan_code varchar(13) not null unique, itm_name varchar(40) not null,
  sprc int not null, end_ind char(1) default '0' not null, ord_term char(7) default '1111111' not null, ord_unit int default 1 not null,
  ord_flag char(1) default '0' not null, account char(1) default '1' not null, ord_route char(1) default '1' not null,
  safe_qty int default 0 not null, gre_type char(1) default '1' not null, remarks varchar(40) default '' not null);
create table stock (str_code varchar(4), itm_code varchar(8) references item, qty int not null, primary key (str_code, itm_code));
create table sales (str_code varchar(4), itm_code varchar(8) references item, sale_date varchar(8), qty int not null, amt int not null,
  primary key (str_code, itm_code, sale_date));
create table label_log (seq identity primary key, str_code varchar(4) not null, itm_code varchar(8) not null references item,
  kind varchar(20) not null, qty int not null, prt_sprc int not null, emp_no varchar(7) not null);
create table inv_entry (kind varchar(10), str_code varchar(4), dates varchar(8), itm_code varchar(8) references item, qty int not null,
  emp_no varchar(7) not null, primary key (kind, str_code, dates, itm_code));
create table ord_work (emp_no varchar(7), kind varchar(10), str_code varchar(4), dates varchar(8), itm_code varchar(8) references item,
  sup_str_code varchar(4) default '' not null, qty int not null, constraint "수량을 확인해주세요" check (qty > 0),
  primary key (emp_no, kind, itm_code));
create table ord (kind varchar(10), str_code varchar(4), dates varchar(8), itm_code varchar(8) references item,
  sup_str_code varchar(4) default '' not null, qty int not null, emp_no varchar(7) not null,
  primary key (kind, str_code, dates, itm_code, sup_str_code));
