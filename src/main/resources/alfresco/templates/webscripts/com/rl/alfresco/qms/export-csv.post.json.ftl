{"exportID": "${exportID?json_string}"}
