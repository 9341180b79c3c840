-- Group rows (empty group_id) come before their programs.
select group_id, program_id, program_name from menu order by seq;
