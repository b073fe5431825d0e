CREATE TABLE video (idx INTEGER PRIMARY KEY, thumbpath TEXT, videostillurl TEXT, videoFullLength TEXT, title TEXT, description TEXT, length INTEGER, pubdate INTEGER);
INSERT INTO video VALUES (1, 'thumbs/1.png', 'thumbs/1.png', 'http://127.0.0.1:8765/media/1.mp4', 'Morning headlines', 'The news in two minutes.', 90, 1765003600000);
INSERT INTO video VALUES (2, 'thumbs/2.png', 'thumbs/2.png', 'http://127.0.0.1:8765/media/2.mp4', 'Harbour festival highlights', 'Boats, music and fireworks.', 120, 1765007200000);
INSERT INTO video VALUES (3, 'thumbs/3.png', 'thumbs/3.png', 'http://127.0.0.1:8765/media/3.mp4', 'Weather for the week ahead', 'Rain early, sun later.', 150, 1765010800000);
