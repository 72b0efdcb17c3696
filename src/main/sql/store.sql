-- The bundled store database. The build turns this file into the asset
-- a39da1442e34d59acda3f2ad8de9855c014346bc.db.mp3 with sqlite3 (StoreDatabase copies it on first run).
-- store_type 2 is a partner store (ask_join 1 offers it on the home menu); join_type 1 uses card_str
-- as the card number, 2 asks the server for a serial, 3 opens the add-card screen.
-- category is an index into category_list, whose c_id runs 0 (all) to 3 in row order.
-- Pictures are base64 PNGs. Listed store ids start with A (partner) or H, as DialogHelper.isCardPrefix reads them.
PRAGMA user_version = 1;
CREATE TABLE category_list (c_id INTEGER PRIMARY KEY, c_name TEXT NOT NULL);
INSERT INTO category_list VALUES (0, '全部');
INSERT INTO category_list VALUES (1, '餐飲美食');
INSERT INTO category_list VALUES (2, '購物');
INSERT INTO category_list VALUES (3, '生活服務');
CREATE TABLE store (store_id TEXT PRIMARY KEY, store_name TEXT NOT NULL, store_type TEXT NOT NULL,
  store_picture TEXT NOT NULL, ask_join TEXT NOT NULL, join_type TEXT NOT NULL, card_str TEXT NOT NULL,
  category INTEGER NOT NULL, cfg_json TEXT, card_pic TEXT NOT NULL);
INSERT INTO store VALUES ('A0001', '晨光咖啡', '2',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mPozUuGIwbiOAA7shXh1UczVQAAAABJRU5ErkJggg==',
  '1', '1', '2901010001', 1,
  '{"func":["promo_list","coupon","guestbook","intro_html","shop","fanpage"],"pic_flip":1,"intro_html":"<h3>晨光咖啡</h3><p>每天現烘咖啡豆，會員消費享九折。</p>","fanpage":"http://zerocard.example/fanpage/101","vip_html":"<h3>晨光咖啡</h3><p>加入會員，生日當月送一杯拿鐵。</p>","ask_text":"加入會員，消費享九折優惠！"}',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mPozUuGIwbiOAA7shXh1UczVQAAAABJRU5ErkJggg==');
INSERT INTO store VALUES ('A0002', '綠野超市', '2',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mNwXuAORwzEcQDkQxKhQD+7/QAAAABJRU5ErkJggg==',
  '1', '2', '', 2,
  '{"func":["coupon","shop"],"pic_flip":0,"vip_html":"<h3>綠野超市</h3><p>會員卡號由超市發給，集點換購好禮。</p>","ask_text":"會員每週享專屬好康券。"}',
  '');
INSERT INTO store VALUES ('A0003', '星河書店', '2',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOQ63gKRwzEcQB1whixaofVswAAAABJRU5ErkJggg==',
  '1', '3', '', 2,
  '{"func":["intro_html","guestbook","shop"],"pic_flip":1,"intro_html":"<h3>星河書店</h3><p>二十萬冊藏書，週末有說故事時間。</p>","vip_html":"<h3>星河書店</h3><p>輸入您的會員卡號，購書享累積回饋。</p>","ask_text":"輸入會員卡號，購書累積回饋。"}',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOQ63gKRwzEcQB1whixaofVswAAAABJRU5ErkJggg==');
INSERT INTO store VALUES ('A0004', '小巷麵包坊', '2',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mP43cMARwzEcQCLYhhxik7YLgAAAABJRU5ErkJggg==',
  '0', '1', '2901040001', 1,
  '{"func":["promo_list","coupon"],"vip_html":"<h3>小巷麵包坊</h3><p>每日出爐時間會員優先通知。</p>"}',
  '');
INSERT INTO store VALUES ('H0001', '好鄰居藥局', '1',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mN4amkKRwzEcQAyMhUx4RYvKgAAAABJRU5ErkJggg==',
  '0', '3', '', 3, '{"func":["shop"]}', '');
INSERT INTO store VALUES ('H0002', '城市加油站', '1',
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOIM90IRwzEcQAJohRBItpMNQAAAABJRU5ErkJggg==',
  '0', '3', '', 3, '{"func":["shop","intro_html"],"intro_html":"<h3>城市加油站</h3><p>全年無休，會員加油累積點數。</p>"}', '');
INSERT INTO store VALUES ('H0003', '街角洗衣店', '1', '', '0', '3', '', 3, '{}', '');
