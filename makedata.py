#!/usr/bin/env python3
"""Writes the data files in src/main/resources/res/ in PageView's packed formats (see README)."""
import struct, zlib

RES = 'src/main/resources/res/'
COLS, ROWS = 24, 20
CITIES = ['襄阳', '江夏', '江陵', '长沙', '樊城', '零陵', '桂阳', '武陵', '新野', '宛城', '许昌', '汝南', '柴桑', '成都']
POS = [(10, 6), (17, 10), (8, 11), (12, 16), (10, 3), (7, 17), (16, 18), (4, 14), (12, 1), (7, 1), (19, 2), (21, 6), (21, 14), (1, 8)]
# city: owner (0x7f none), governor, worked cells as (dx, dy, tile)
OWNER = [0, 0, 0, 41, 0, 41, 44, 46, 0x7f, 38, 44, 23, 50, 46]
GOVERNOR = [6, 16, 21, 8, 17, 35, 43, 47, 0x7f, 40, 10, 26, 14, 12]
WORKED = [(1, 0, 19), (0, 1, 21), (-1, 0, 20), (0, -1, 22)]
NAMES = {0: '刘表', 1: '刘琦', 2: '刘琮', 18: '张武', 19: '陈孙', 21: '刘先', 23: '刘备', 25: '张飞', 28: '糜竺', 50: '主公'}
# general id: (city, place); place 0 garrison, 1 field, 2 free, 3 ruler; the owner is the city's
PLACE = {0: (0, 3), 1: (1, 0), 2: (0, 0), 3: (0, 1), 4: (0, 1), 5: (0, 1), 6: (0, 0), 7: (1, 0), 8: (3, 0),
         9: (9, 0), 10: (10, 0), 11: (11, 0), 12: (13, 0), 13: (13, 0), 14: (12, 0), 15: (12, 0), 16: (1, 0),
         17: (4, 0), 18: (4, 0), 19: (4, 0), 20: (2, 0), 21: (2, 0), 22: (0, 0), 23: (11, 3), 31: (8, 2),
         32: (8, 2), 33: (10, 0), 34: (3, 0), 35: (5, 0), 36: (12, 0), 37: (13, 0), 38: (9, 3), 39: (9, 0),
         40: (9, 0), 41: (3, 3), 42: (3, 0), 43: (6, 0), 44: (10, 3), 45: (10, 0), 46: (13, 3), 47: (7, 0),
         48: (12, 0), 49: (13, 0), 50: (12, 3)}
PLACE.update({i: (11, 0) for i in range(24, 31)})
TROOP_MORALE = [40, 45, 50, 50, 55, 55, 60, 60, 65, 70, 80]
# upkeep per troop type in stock order: money, grain, wood, horses, copper
WEIGHTS = [(1, 2, 0, 0, 0), (1, 2, 1, 0, 0), (1, 2, 1, 0, 1), (2, 2, 0, 1, 0), (2, 3, 0, 1, 1), (2, 2, 2, 0, 0),
           (2, 3, 1, 1, 0), (3, 3, 1, 1, 1), (3, 3, 2, 0, 1), (3, 4, 1, 2, 1), (4, 4, 2, 2, 2)]


def packed(records, fmt):
    """Short count, (offset, length) pairs, then the records; lengths count values."""
    body, index = b'', b''
    for r in records:
        index += struct.pack('>hh', len(body), len(r))
        body += struct.pack('>%d%s' % (len(r), fmt), *r)
    return struct.pack('>h', len(records)) + index + body


def strings(records):
    """Byte count, record offsets, then per record: count, entry offsets, UTF strings."""
    blobs = []
    for r in records:
        utf = [struct.pack('>H', len(s.encode())) + s.encode() for s in r]
        offs, o = [], 0
        for u in utf:
            offs.append(o)
            o += len(u)
        blobs.append(struct.pack('>h%dh' % len(r), len(r), *offs) + b''.join(utf))
    offs, o = [], 0
    for b in blobs:
        offs.append(o)
        o += len(b)
    return struct.pack('>b%dh' % len(blobs), len(blobs), *offs) + b''.join(blobs)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


tiles = [[0] * COLS for _ in range(ROWS)]
for y in range(ROWS):
    tiles[y][14] = 23                      # a river with two fords
for y in (8, 15):
    tiles[y][14] = 0
for x, y in [(3, 4), (4, 4), (5, 5), (17, 5), (18, 16), (19, 16)]:
    tiles[y][x] = 18                       # hills
cx, cy = POS[2]                            # forest all round Jiangling: no camp cell there
for y in range(ROWS):
    for x in range(COLS):
        if abs(x - cx) + abs(y - cy) <= 5 and tiles[y][x] == 0:
            tiles[y][x] = 17
for x, y in POS:
    tiles[y][x] = 16

scenario = [10, 1, ROWS, COLS]             # year 206 = 196 + 10, month 1
for c, (x, y) in enumerate(POS):
    cells = [] if OWNER[c] == 0x7f else WORKED[:2 + c % 3]
    for dx, dy, t in cells:
        tiles[y + dy][x + dx] = t
    scenario += [OWNER[c], GOVERNOR[c], 20000 + 1000 * c, 40, 50, 0x7f, 0x7f, 8000, 6000, 1500, 3000, 3000, len(cells)]
    for dx, dy, _ in cells:
        scenario += [x + dx, y + dy]
scenario.append(len(PLACE))
for g in range(len(PLACE)):
    city, place = PLACE[g]
    troops = [(g % 11, 20 + g % 5 * 5, 60), ((g + 3) % 11, 10 + g % 3 * 5, 50)]
    scenario += [0x7f if place == 2 else OWNER[city], city, place, 100 + g, 70, len(troops)]
    for t in troops:
        scenario += list(t)
costs = [(600 + 100 * r, 100 + 20 * r, 200 + 50 * r, 300 + 50 * r, 100 + 20 * r) for r in range(10)]

out = {'db.png': packed([sum(tiles, []), [], [], [], sum(([3 + t, 2 + t, m] for t, m in enumerate(TROOP_MORALE)), []),
                         sum(POS, ())], 'b'),
       'ds.png': packed([[], sum(WEIGHTS, ())], 'h'),
       'di.png': packed([scenario, sum(costs, ())], 'i'),
       'info.png': strings([[], [], [], CITIES, [], [NAMES.get(g, '武将%d' % g) for g in range(len(PLACE))]]),
       'frame.png': png(144, 16, (230, 230, 230)),
       'arrow.png': png(22, 12, (230, 230, 230)),
       # a MIDI file with one empty track: silent
       'start.mid': b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'}
for name, data in out.items():
    with open(RES + name, 'wb') as f:
        f.write(data)
