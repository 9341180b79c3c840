-- Seed data of the business server stand-in.
insert into store values ('0001', '본점', '1', '1'), ('0002', '강남점', '1', '1'), ('0003', '부산점', '1', '2'),
  ('0000', '본부', '0', '1'), ('0009', '물류센터', '2', '1');
insert into device values ('0001', '01'), ('0001', '02'), ('0002', '01');
insert into emp values ('1000001', '0001', '홍길동', '1234', 'Y'), ('1000002', '0001', '김철수', '5678', 'N'),
  ('2000001', '0002', '이영희', '1111', 'Y'), ('1000003', '0001', '박민수', 'a&b=1+2%', 'Y');
insert into menu values
  (10, '', 'item', '상품'), (11, 'item', 'ItemInquire', '상품조회'), (12, 'item', 'ShowCard', '쇼카드'),
  (13, 'item', 'DistShowCard', '물류쇼카드'), (14, 'item', 'MarkDown', '가격할인'),
  (20, '', 'inventory', '재고'), (21, 'inventory', 'InventoryCheck', '재고실사'),
  (22, 'inventory', 'InventoryCheckInquire', '실사조회'), (23, 'inventory', 'InventoryAdjust', '재고조정'),
  (24, 'inventory', 'InventoryConfirm', '재고확정'), (25, 'inventory', 'InventoryDispose', '폐기등록'),
  (26, 'inventory', 'InventoryDisposeInquire', '폐기조회'),
  (30, '', 'order', '발주'), (31, 'order', 'OrderEntry', '발주등록'), (32, 'order', 'SupEntry', '점출등록'),
  (33, 'order', 'SupStore', '점입등록'),
  (40, '', 'purchase', '매입'), (41, 'purchase', 'PurchaseNonOrdered', '무발주매입'),
  (42, 'purchase', 'PurchaseOrdered', '발주분매입'), (43, 'purchase', 'PurchaseOrderedVen', '협력사매입');
insert into codes select 'sup_str_code', str_code, str_name, cast(str_code as int) from store;
insert into codes values ('discount_flag', '1', '금액', 1), ('discount_flag', '2', '율', 2);
insert into item (itm_code, scan_code, itm_name, sprc, ord_unit, safe_qty, ord_route) values
  ('10000001', '8801234000012', '우유 1L', 2500, 1, 0, '1'),
  ('10000002', '8801234000029', '생수 2L', 1000, 6, 0, '1'),
  ('10000003', '8801234000036', '라면 5입', 4500, 1, 10, '3');
insert into item (itm_code, scan_code, itm_name, sprc, end_ind, remarks) values
  ('10000004', '8801234000043', '단종 과자', 1500, '1', '취급중단 상품입니다');
insert into stock values ('0001', '10000001', 20), ('0001', '10000002', 48), ('0001', '10000003', 8), ('0001', '10000004', 0);
insert into sales values
  ('0001', '10000001', formatdatetime(current_date, 'yyyyMMdd'), 5, 12500),
  ('0001', '10000002', formatdatetime(current_date, 'yyyyMMdd'), 12, 12000),
  ('0001', '10000003', formatdatetime(current_date, 'yyyyMMdd'), -1, -4500);
