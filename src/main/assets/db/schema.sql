-- Content and user tables of content.db. Run by DatabaseHelper.onCreate before the seed*.sql files.
-- Language ids are 1..60; sentence ids and lesson ids are computed from them (see DatabaseAccessor).

CREATE TABLE languages (id INTEGER PRIMARY KEY, code TEXT NOT NULL UNIQUE, name TEXT NOT NULL);

CREATE TABLE lessons (language_id INTEGER NOT NULL, sort_no INTEGER NOT NULL, title TEXT NOT NULL, PRIMARY KEY (language_id, sort_no));

CREATE TABLE sentences (language_id INTEGER NOT NULL, sort_no INTEGER NOT NULL, pos INTEGER NOT NULL, text TEXT NOT NULL, translit TEXT, PRIMARY KEY (language_id, sort_no, pos));

CREATE TABLE numbers (language_id INTEGER NOT NULL, number INTEGER NOT NULL, text TEXT NOT NULL, translit TEXT, PRIMARY KEY (language_id, number));

CREATE TABLE vocab_topics (id INTEGER PRIMARY KEY, image TEXT NOT NULL);

CREATE TABLE vocab_topic_texts (topic_id INTEGER NOT NULL, language_id INTEGER NOT NULL, name TEXT NOT NULL, translit TEXT, PRIMARY KEY (topic_id, language_id));

CREATE TABLE vocab_words (id INTEGER PRIMARY KEY, topic_id INTEGER NOT NULL, image TEXT NOT NULL);

CREATE TABLE vocab_word_texts (word_id INTEGER NOT NULL, language_id INTEGER NOT NULL, text TEXT NOT NULL, translit TEXT, PRIMARY KEY (word_id, language_id));

-- continent: quiz/map key ("Africa", "Asia", "Oceania", "Europe", "North America", "South America"; "Central America"
-- for rows shown only in the emergency numbers); emergency_continent: position 0..6 in EmergencyNumbersContinentsViewController.
CREATE TABLE countries (code TEXT PRIMARY KEY, continent TEXT NOT NULL, name TEXT NOT NULL, language_code TEXT NOT NULL, language_keys TEXT NOT NULL, capital TEXT NOT NULL, language_names TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, utc TEXT, anthem_title TEXT, anthem_ext TEXT, emergency_continent INTEGER NOT NULL, police TEXT, ambulance TEXT, fire TEXT);

CREATE TABLE language_keys (code TEXT PRIMARY KEY, name TEXT NOT NULL, sample_text TEXT);

CREATE TABLE grammar (learning_code TEXT NOT NULL, native_code TEXT NOT NULL, title TEXT NOT NULL, url TEXT NOT NULL, PRIMARY KEY (learning_code, native_code));

CREATE TABLE alphabets (language_code TEXT PRIMARY KEY, images_url TEXT, audios_url TEXT, number_of_images INTEGER NOT NULL, audios_available INTEGER NOT NULL);

CREATE TABLE alphabet_letters (language_code TEXT NOT NULL, no INTEGER NOT NULL, phonetics TEXT NOT NULL, PRIMARY KEY (language_code, no));

CREATE TABLE lesson_files (native_code TEXT NOT NULL, target_code TEXT NOT NULL, url TEXT NOT NULL, PRIMARY KEY (native_code, target_code));

-- User data (starts empty)
CREATE TABLE study_plan (learning_code TEXT NOT NULL, native_code TEXT NOT NULL, data_id TEXT NOT NULL, learning_text TEXT, native_text TEXT, created INTEGER, PRIMARY KEY (learning_code, native_code, data_id));

CREATE TABLE scores (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, score TEXT, language_code TEXT, lesson_index TEXT, created INTEGER);

CREATE TABLE progress (language_code TEXT NOT NULL, sort_no INTEGER NOT NULL, flash_card INTEGER NOT NULL DEFAULT 0, word_list INTEGER NOT NULL DEFAULT 0, written_test INTEGER NOT NULL DEFAULT 0, multiple_choice INTEGER NOT NULL DEFAULT 0, fill_in_the_blank INTEGER NOT NULL DEFAULT 0, word_order INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (language_code, sort_no));
