-- Languages offered by the chooser (EL is the fixed learning language), language keys with a sample sentence
-- for the language quiz, grammar pages, the Greek alphabet and the lesson mp3 archives.

INSERT INTO languages (id, code, name) VALUES
(1, 'EL', 'Ελληνικά'),
(2, 'EN', 'English'),
(3, 'DE', 'Deutsch');

INSERT INTO language_keys (code, name, sample_text) VALUES
('EL', 'Ελληνικά', 'Καλημέρα! Τι κάνεις;'),
('EN', 'English', 'Good morning! How are you?'),
('DE', 'Deutsch', 'Guten Morgen! Wie geht es dir?'),
('FR', 'Français', 'Bonjour ! Comment allez-vous ?'),
('IT', 'Italiano', 'Buongiorno! Come stai?'),
('ES', 'Español', '¡Buenos días! ¿Cómo estás?'),
('PT', 'Português', 'Bom dia! Como vai você?'),
('JA', '日本語', 'おはようございます。お元気ですか。'),
('ZH', '中文', '早上好！你好吗？'),
('HI', 'हिन्दी', 'नमस्ते! आप कैसे हैं?'),
('KO', '한국어', '안녕하세요! 잘 지내세요?'),
('AR', 'العربية', 'صباح الخير! كيف حالك؟'),
('SW', 'Kiswahili', 'Habari za asubuhi! Hujambo?'),
('ZU', 'isiZulu', 'Sawubona! Unjani?'),
('XH', 'isiXhosa', 'Molo! Unjani?'),
('AF', 'Afrikaans', 'Goeie môre! Hoe gaan dit?'),
('MI', 'Te Reo Māori', 'Kia ora! Kei te pēhea koe?'),
('FJ', 'Na Vosa Vakaviti', 'Bula! O vakacava tiko?'),
('HIF', 'Fiji Baat', NULL),
('TPI', 'Tok Pisin', 'Moning! Yu stap gut?'),
('HO', 'Hiri Motu', NULL),
('QU', 'Runa Simi', NULL),
('AY', 'Aymar aru', NULL);

-- url: path on the content server, without scheme and host (DatabaseAccessor.getGrammarData prepends the host)
INSERT INTO grammar (learning_code, native_code, title, url) VALUES
('EL', 'EN', 'Greek grammar', 'grammar/ENEL.html'),
('EL', 'DE', 'Griechische Grammatik', 'grammar/DEEL.html');

-- urls: paths under Constants.BASE_URL
INSERT INTO alphabets (language_code, images_url, audios_url, number_of_images, audios_available) VALUES
('EL', 'zip/EL_alphabet_images.zip', 'zip/EL_alphabet_audio.zip', 3, 1);

INSERT INTO alphabet_letters (language_code, no, phonetics) VALUES
('EL', 1, 'Α α - Alpha [a]'),
('EL', 2, 'Β β - Beta [v]'),
('EL', 3, 'Γ γ - Gamma [ɣ]'),
('EL', 4, 'Δ δ - Delta [ð]'),
('EL', 5, 'Ε ε - Epsilon [e]'),
('EL', 6, 'Ζ ζ - Zeta [z]'),
('EL', 7, 'Η η - Eta [i]'),
('EL', 8, 'Θ θ - Theta [θ]'),
('EL', 9, 'Ι ι - Iota [i]'),
('EL', 10, 'Κ κ - Kappa [k]'),
('EL', 11, 'Λ λ - Lambda [l]'),
('EL', 12, 'Μ μ - Mu [m]'),
('EL', 13, 'Ν ν - Nu [n]'),
('EL', 14, 'Ξ ξ - Xi [ks]'),
('EL', 15, 'Ο ο - Omicron [o]'),
('EL', 16, 'Π π - Pi [p]'),
('EL', 17, 'Ρ ρ - Rho [r]'),
('EL', 18, 'Σ σ ς - Sigma [s]'),
('EL', 19, 'Τ τ - Tau [t]'),
('EL', 20, 'Υ υ - Upsilon [i]'),
('EL', 21, 'Φ φ - Phi [f]'),
('EL', 22, 'Χ χ - Chi [x]'),
('EL', 23, 'Ψ ψ - Psi [ps]'),
('EL', 24, 'Ω ω - Omega [o]');

-- url: path under Constants.BASE_URL; the last segment is <NATIVE><TARGET>-all.zip
INSERT INTO lesson_files (native_code, target_code, url) VALUES
('EN', 'EL', 'lessons/ENEL-all.zip'),
('DE', 'EL', 'lessons/DEEL-all.zip');
