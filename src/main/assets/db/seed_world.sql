-- Countries for the world map, the quizzes, the anthems and the emergency numbers. Names and capitals in English.
-- language_code: main language (a key of language_keys); language_keys: all its languages, comma separated.
-- emergency_continent: 0 Africa, 1 Asia, 2 Australia, 3 Central America and the Caribbean, 4 Europe,
-- 5 North America, 6 South America. Rows with continent 'Central America' appear only in the emergency numbers.

INSERT INTO countries (code, continent, name, language_code, language_keys, capital, language_names, latitude, longitude, utc, anthem_title, anthem_ext, emergency_continent, police, ambulance, fire) VALUES
('gr', 'Europe', 'Greece', 'EL', 'EL', 'Athens', 'Greek', 37.9838, 23.7275, 'UTC+2', 'Hymn to Liberty', 'mp3', 4, '100', '166', '199'),
('de', 'Europe', 'Germany', 'DE', 'DE', 'Berlin', 'German', 52.5200, 13.4050, 'UTC+1', 'Das Lied der Deutschen', 'mp3', 4, '110', '112', '112'),
('fr', 'Europe', 'France', 'FR', 'FR', 'Paris', 'French', 48.8566, 2.3522, 'UTC+1', 'La Marseillaise', 'mp3', 4, '17', '15', '18'),
('it', 'Europe', 'Italy', 'IT', 'IT', 'Rome', 'Italian', 41.9028, 12.4964, 'UTC+1', 'Il Canto degli Italiani', 'mp3', 4, '113', '118', '115'),
('jp', 'Asia', 'Japan', 'JA', 'JA', 'Tokyo', 'Japanese', 35.6762, 139.6503, 'UTC+9', 'Kimigayo', 'mp3', 1, '110', '119', '119'),
('cn', 'Asia', 'China', 'ZH', 'ZH', 'Beijing', 'Chinese', 39.9042, 116.4074, 'UTC+8', 'March of the Volunteers', 'mp3', 1, '110', '120', '119'),
('in', 'Asia', 'India', 'HI', 'HI,EN', 'New Delhi', 'Hindi, English', 28.6139, 77.2090, 'UTC+5:30', 'Jana Gana Mana', 'mp3', 1, '100', '102', '101'),
('kr', 'Asia', 'South Korea', 'KO', 'KO', 'Seoul', 'Korean', 37.5665, 126.9780, 'UTC+9', 'Aegukga', 'mp3', 1, '112', '119', '119'),
('eg', 'Africa', 'Egypt', 'AR', 'AR', 'Cairo', 'Arabic', 30.0444, 31.2357, 'UTC+2', 'Bilady, Bilady, Bilady', 'mp3', 0, '122', '123', '180'),
('ng', 'Africa', 'Nigeria', 'EN', 'EN', 'Abuja', 'English', 9.0765, 7.3986, 'UTC+1', 'Nigeria, We Hail Thee', 'mp3', 0, '112', '112', '112'),
('ke', 'Africa', 'Kenya', 'SW', 'SW,EN', 'Nairobi', 'Swahili, English', -1.2921, 36.8219, 'UTC+3', 'Ee Mungu Nguvu Yetu', 'mp3', 0, '999', '999', '999'),
('za', 'Africa', 'South Africa', 'ZU', 'ZU,XH,AF,EN', 'Pretoria, Cape Town, Bloemfontein', 'Zulu, Xhosa, Afrikaans, English and eight more', -25.7479, 28.2293, 'UTC+2', 'National Anthem of South Africa', 'mp3', 0, '10111', '10177', '10177'),
('au', 'Oceania', 'Australia', 'EN', 'EN', 'Canberra', 'English', -35.2809, 149.1300, 'UTC+8 to UTC+10:30', 'Advance Australia Fair', 'mp3', 2, '000', '000', '000'),
('nz', 'Oceania', 'New Zealand', 'EN', 'EN,MI', 'Wellington', 'English, Māori', -41.2866, 174.7756, 'UTC+12', 'God Defend New Zealand', 'mp3', 2, '111', '111', '111'),
('fj', 'Oceania', 'Fiji', 'FJ', 'FJ,EN,HIF', 'Suva', 'Fijian, English, Fiji Hindi', -18.1248, 178.4501, 'UTC+12', 'God Bless Fiji', 'mp3', 2, '917', '911', '911'),
('pg', 'Oceania', 'Papua New Guinea', 'TPI', 'TPI,EN,HO', 'Port Moresby', 'Tok Pisin, English, Hiri Motu', -9.4438, 147.1803, 'UTC+10', 'O Arise, All You Sons', 'mp3', 2, '112', '111', '110'),
('us', 'North America', 'United States', 'EN', 'EN', 'Washington, D.C.', 'English', 38.9072, -77.0369, 'UTC-5 to UTC-10', 'The Star-Spangled Banner', 'mp3', 5, '911', '911', '911'),
('ca', 'North America', 'Canada', 'EN', 'EN,FR', 'Ottawa', 'English, French', 45.4215, -75.6972, 'UTC-3:30 to UTC-8', 'O Canada', 'mp3', 5, '911', '911', '911'),
('mx', 'North America', 'Mexico', 'ES', 'ES', 'Mexico City', 'Spanish', 19.4326, -99.1332, 'UTC-5 to UTC-8', 'Himno Nacional Mexicano', 'mp3', 5, '911', '911', '911'),
('cu', 'North America', 'Cuba', 'ES', 'ES', 'Havana', 'Spanish', 23.1136, -82.3666, 'UTC-5', 'La Bayamesa', 'mp3', 3, '106', '104', '105'),
('br', 'South America', 'Brazil', 'PT', 'PT', 'Brasília', 'Portuguese', -15.7939, -47.8828, 'UTC-2 to UTC-5', 'Hino Nacional Brasileiro', 'mp3', 6, '190', '192', '193'),
('ar', 'South America', 'Argentina', 'ES', 'ES', 'Buenos Aires', 'Spanish', -34.6037, -58.3816, 'UTC-3', 'Himno Nacional Argentino', 'mp3', 6, '101', '107', '100'),
('cl', 'South America', 'Chile', 'ES', 'ES', 'Santiago', 'Spanish', -33.4489, -70.6693, 'UTC-3 to UTC-6', 'Himno Nacional de Chile', 'mp3', 6, '133', '131', '132'),
('pe', 'South America', 'Peru', 'ES', 'ES,QU,AY', 'Lima', 'Spanish, Quechua, Aymara', -12.0464, -77.0428, 'UTC-5', 'Himno Nacional del Perú', 'mp3', 6, '105', '106', '116'),
('jm', 'Central America', 'Jamaica', 'EN', 'EN', 'Kingston', 'English', 17.9712, -76.7936, 'UTC-5', NULL, NULL, 3, '119', '110', '110'),
('cr', 'Central America', 'Costa Rica', 'ES', 'ES', 'San José', 'Spanish', 9.9281, -84.0907, 'UTC-6', NULL, NULL, 3, '911', '911', '911'),
('pa', 'Central America', 'Panama', 'ES', 'ES', 'Panama City', 'Spanish', 8.9824, -79.5199, 'UTC-5', NULL, NULL, 3, '104', '911', '103'),
('gt', 'Central America', 'Guatemala', 'ES', 'ES', 'Guatemala City', 'Spanish', 14.6349, -90.5069, 'UTC-6', NULL, NULL, 3, '110', '128', '122');
