CREATE TABLE stops (_id INTEGER PRIMARY KEY, stop_id TEXT, name TEXT, lat INTEGER, lon INTEGER, parent TEXT, res1 TEXT);
INSERT INTO stops VALUES
(1, '200060', 'Central Station', -33883227, 151206290, NULL, NULL),
(2, '2000322', 'Central Station Platform 22', -33882480, 151205710, '200060', 'Central Station
Platform 22'),
(3, '200070', 'Town Hall Station', -33873251, 151206869, NULL, NULL),
(4, '200080', 'Wynyard Station', -33865826, 151205894, NULL, NULL),
(5, '206010', 'North Sydney Station', -33840649, 151207384, NULL, NULL),
(6, '206710', 'Chatswood Station', -33797247, 151180656, NULL, NULL),
(7, '201510', 'Redfern Station', -33891696, 151198751, NULL, NULL),
(8, '215020', 'Parramatta Station', -33817329, 151004780, NULL, NULL),
(9, '2000110', 'Circular Quay Wharf 1', -33861340, 151211770, NULL, NULL),
(10, '209573', 'Manly Wharf', -33800300, 151284000, NULL, NULL),
(11, '200057', 'Park St near George St', -33873700, 151207600, NULL, NULL),
(12, '201016', 'Oxford St at Taylor Square', -33880620, 151217650, NULL, NULL),
(13, '202210', 'Bondi Junction Station', -33891180, 151247760, NULL, NULL),
(14, '202616', 'North Bondi', -33886200, 151280300, NULL, NULL),
(15, '2000440', 'Circular Quay Light Rail', -33862090, 151209640, NULL, NULL),
(16, '2000441', 'Town Hall Light Rail', -33873580, 151206560, NULL, NULL),
(17, '2000449', 'Central Chalmers Street Light Rail', -33883850, 151207900, NULL, NULL);
CREATE TABLE routes (_id INTEGER PRIMARY KEY, short_name TEXT, type INTEGER, color TEXT, text_color TEXT, agency TEXT);
INSERT INTO routes VALUES
(1, 'T1', 2, 'F99D1C', 'FFFFFF', 'SydneyTrains'),
(2, 'T2', 2, '0098CD', 'FFFFFF', 'SydneyTrains'),
(3, 'L2', 0, 'DD1E25', 'FFFFFF', 'LightRail'),
(4, 'F1', 4, '00774B', 'FFFFFF', 'SydneyFerries'),
(5, '389', 3, '00B5EF', 'FFFFFF', 'SBSC006');
CREATE TABLE calendar (_id INTEGER PRIMARY KEY, days INTEGER, start INTEGER, end INTEGER);
INSERT INTO calendar VALUES (1, 62, 20260601, 20270630), (2, 65, 20260601, 20270630), (3, 127, 20260601, 20270630);
CREATE TABLE pattern_stops (pattern INTEGER, seq INTEGER, stop INTEGER, offset INTEGER);
INSERT INTO pattern_stops VALUES
(1, 0, 2, 0), (1, 1, 3, 3), (1, 2, 4, 5), (1, 3, 5, 10), (1, 4, 6, 21),
(2, 0, 6, 0), (2, 1, 5, 11), (2, 2, 4, 16), (2, 3, 3, 18), (2, 4, 2, 21),
(3, 0, 3, 0), (3, 1, 2, 3), (3, 2, 7, 6), (3, 3, 8, 30),
(4, 0, 15, 0), (4, 1, 16, 9), (4, 2, 17, 16),
(5, 0, 9, 0), (5, 1, 10, 20),
(6, 0, 10, 0), (6, 1, 9, 20),
(7, 0, 11, 0), (7, 1, 12, 8), (7, 2, 13, 20), (7, 3, 14, 30);
CREATE TABLE runs (_id INTEGER PRIMARY KEY, pattern INTEGER, route_id INTEGER, service_id INTEGER, headsign TEXT, first INTEGER, headway INTEGER, count INTEGER, wheelchair INTEGER, flags INTEGER);
INSERT INTO runs VALUES
(1, 1, 1, 1, 'Chatswood', 290, 30, 41, 1, 0),
(2, 2, 1, 1, 'Central', 300, 30, 40, 1, 1),
(3, 1, 1, 2, 'Chatswood', 330, 60, 20, 1, 0),
(4, 3, 2, 1, 'Parramatta', 305, 60, 18, 0, 4),
(5, 4, 3, 3, 'Central Chalmers Street', 300, 20, 55, 1, 18),
(6, 5, 4, 3, 'Manly', 330, 30, 39, 1, 0),
(7, 6, 4, 3, 'Circular Quay', 350, 30, 38, 1, 1),
(8, 7, 5, 1, 'North Bondi', 320, 20, 52, 1, 0),
(9, 7, 5, 2, 'North Bondi', 360, 30, 30, 0, 8);
CREATE TABLE n (i INTEGER);
INSERT INTO n VALUES (0), (1), (2), (3), (4), (5), (6), (7), (8), (9);
CREATE TABLE trips (_id INTEGER PRIMARY KEY, pattern INTEGER, route_id INTEGER, service_id INTEGER, headsign TEXT, identifier TEXT, start INTEGER, wheelchair INTEGER, flags INTEGER);
INSERT INTO trips SELECT r._id * 1000 + a.i * 10 + b.i + 1, r.pattern, r.route_id, r.service_id, r.headsign,
 t.short_name || '.' || (r._id * 1000 + a.i * 10 + b.i + 1), r.first + (a.i * 10 + b.i) * r.headway, r.wheelchair, r.flags
 FROM runs r JOIN routes t ON t._id = r.route_id, n a, n b WHERE a.i * 10 + b.i < r.count;
DROP TABLE n;
