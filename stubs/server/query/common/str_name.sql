select str_code, str_name, str_type, corp_fg from store where str_code = :str_code;
