-- The 실사 entered for the item on that date.
--empty: 실사 내역이 없습니다
select i.itm_code, i.itm_name, i.end_ind, i.gre_type, coalesce(s.qty, 0) hqty, v.qty
  from inv_entry v join item i on i.itm_code = v.itm_code left join stock s on s.str_code = v.str_code and s.itm_code = v.itm_code
 where v.kind = 'CHECK' and v.str_code = :xstrcode and v.dates = :dates and i.scan_code = :scan_code;
