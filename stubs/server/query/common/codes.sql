select code_id, code, name from codes order by code_id, seq;
