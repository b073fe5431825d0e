INSERT INTO video VALUES (4, 'thumbs/4.png', 'thumbs/4.png', 'http://127.0.0.1:8765/media/4.mp4', 'Interview with the new mayor', 'Plans for the first hundred days.', 180, 1765014400000);
