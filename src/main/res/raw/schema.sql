CREATE TABLE IF NOT EXISTS Conversation (_id INTEGER PRIMARY KEY, sender TEXT, receiver TEXT, createdAt INTEGER, deleted INTEGER, unreaded INTEGER, lastmessageAt INTEGER, color TEXT);
CREATE TABLE IF NOT EXISTS Messages (_id INTEGER PRIMARY KEY, sender TEXT, receiver TEXT, msg TEXT, date INTEGER, conversation_id INTEGER);
