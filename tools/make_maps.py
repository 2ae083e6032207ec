#!/usr/bin/env python3
"""Writes the placeholder tile sheets 0.mpd, 1.mpd, 2.mpd and the level maps 0.bin, 1.bin, 2.bin
into src/main/resources/res, in the byte layout TileMap.loadTileSheet and TileMap.loadMap read.

Run from the repository root: python3 tools/make_maps.py (standard library only).

Tile codes: 0 and 1 plain ground (a checkerboard), 2 steps (tile flag 1: a unit stepping onto them
down or up lands two rows further, see TileMap.findStepCell). Objects: 0 rock, 1 tree, 2 lamp; each
blocks the one cell it stands on. The step cells are placed so that every "2" move of the level
scripts lies inside the mover's reach (GameCanvas.findPath, a diamond three steps wide).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

# spawn type (TileMap.loadSpawn) of each unit kind the scripts name
TYPE = {-7: 0, -6: 1, -5: 2, -8: 4, -11: 5, -22: 6, -12: 7, -9: 8, -10: 9, -13: 10, -14: 11,
        -15: 12, -16: 13, -17: 14, -18: 15, -19: 16, -20: 17, -21: 18, -23: 19}

# per file, its maps in order: size, spawns (kind: (col, row)), step cells, objects (id, col, row)
MAPS = {
    '0.bin': [
        # level 0: the king's hall
        dict(w=16, h=44, spawns=[(-9, (6, 21)), (-14, (5, 22)), (-19, (7, 23)), (-17, (10, 33)),
                                 (-18, (8, 31)), (-12, (10, 27))],
             steps=[], objects=[(2, 3, 19), (2, 9, 19), (1, 1, 40)]),
        # level 1: the general's hall, two flights of steps down
        dict(w=14, h=36, spawns=[(-19, (5, 13)), (-12, (5, 20)), (-17, (6, 19)), (-18, (7, 18))],
             steps=[(3, 23), (4, 18), (8, 19), (8, 20), (8, 23), (9, 23)],
             objects=[(2, 3, 11), (2, 8, 11), (0, 12, 32)]),
        # level 2: the road; -17 and -18 wait hidden where the script shows them
        dict(w=14, h=26, spawns=[(-14, (6, 12)), (-17, (7, 18)), (-18, (8, 16))],
             steps=[], objects=[(1, 2, 4), (0, 11, 22)]),
    ],
    '1.bin': [
        # levels 3 and 5: Tiankong; -11, -17, -23 wait hidden where level 5 shows them
        dict(w=14, h=40, spawns=[(-5, (7, 10)), (-6, (7, 23)), (-7, (7, 26)), (-18, (2, 12)),
                                 (-11, (3, 16)), (-17, (3, 19)), (-23, (3, 20))],
             steps=[(4, 16), (5, 9), (5, 16), (6, 10), (10, 26)],
             objects=[(1, 10, 4), (1, 1, 34), (0, 12, 36)]),
        # level 4: the field with the scarecrows
        dict(w=14, h=36, spawns=[(-6, (9, 15)), (-7, (6, 13)), (-21, (9, 13)), (-20, (8, 11)),
                                 (-11, (4, 25))],
             steps=[(8, 16)], objects=[(1, 11, 6), (0, 2, 31)]),
    ],
    '2.bin': [
        # level 6: Youming's gate
        dict(w=14, h=40, spawns=[(-5, (6, 34)), (-6, (5, 35)), (-14, (9, 31)), (-22, (6, 21)),
                                 (-10, (5, 21)), (-13, (7, 21)), (-16, (6, 20))],
             steps=[(5, 31), (6, 31), (7, 26)], objects=[(1, 2, 14), (0, 11, 17)]),
        # level 7: the trap; -13, -15, -16 wait hidden where the script shows them
        dict(w=14, h=36, spawns=[(-5, (5, 29)), (-14, (7, 30)), (-8, (6, 22)), (-13, (5, 28)),
                                 (-15, (6, 25)), (-16, (6, 29))],
             steps=[], objects=[(1, 2, 18), (0, 11, 33)]),
        # level 8: Huanmie's hall
        dict(w=14, h=30, spawns=[(-5, (7, 21)), (-14, (8, 20)), (-8, (7, 16)), (-10, (6, 16)),
                                 (-13, (8, 16)), (-22, (7, 14))],
             steps=[], objects=[(2, 4, 12), (2, 10, 12), (1, 1, 27)]),
    ],
}

# ground colours (two shades and the steps) per tile sheet
SHEETS = {
    '0.mpd': [(150, 140, 120), (135, 125, 105), (95, 85, 70)],
    '1.mpd': [(90, 150, 70), (80, 135, 60), (120, 100, 60)],
    '2.mpd': [(90, 80, 100), (80, 70, 90), (55, 45, 65)],
}


def png(w, h, pixel):
    """An RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def diamond(x, y):
    return abs(x - 15.5) / 16 + abs(y - 7.5) / 8 <= 1


def tile_sheet(colours):
    def pixel(x, y):
        tx, ty = x % 32, y
        c = colours[x // 32]
        return c + (255,) if diamond(tx, ty) else (0, 0, 0, 0)
    return png(32 * len(colours), 16, pixel)


def rock(x, y):
    return (110, 110, 110, 255) if (x - 15.5) ** 2 / 100 + (y - 22) ** 2 / 49 <= 1 else (0, 0, 0, 0)


def tree(x, y):
    if 14 <= x <= 17 and y >= 30:
        return (100, 70, 40, 255)
    return (40, 110, 40, 255) if (x - 15.5) ** 2 / 144 + (y - 16) ** 2 / 225 <= 1 else (0, 0, 0, 0)


def lamp(x, y):
    if 14 <= x <= 17 and 10 <= y <= 38:
        return (60, 60, 60, 255)
    return (230, 200, 80, 255) if (x - 15.5) ** 2 + (y - 7) ** 2 <= 25 else (0, 0, 0, 0)


def tile_sheet_file(colours):
    sheet = tile_sheet(colours)
    out = struct.pack('>i', len(sheet)) + sheet
    out += bytes([32, 16, len(colours), 1])
    out += bytes([3]) + bytes([0, 1, 2]) + bytes([0, 0, 1]) + bytes([0, 0, 0]) + bytes([0, 0, 0])
    objects = [png(32, 32, rock), png(32, 40, tree), png(32, 40, lamp)]
    out += bytes([len(objects)])
    for image in objects:
        # image, leftTurns, rightTurns, offsetX, offsetY, patternWidth, patternHeight, height, pattern
        out += struct.pack('>i', len(image)) + image
        out += bytes([0, 0, 0, image_height(image) - 16, 1, 1, 0, 1])
    return out + bytes([0, 0])


def image_height(image):
    return struct.unpack('>I', image[20:24])[0]


def map_file(maps):
    out = bytes([len(maps)])
    for m in maps:
        w, h = m['w'], m['h']
        steps = set(m['steps'])
        tiles = bytes(2 if (c, r) in steps else (c + r // 2) % 2 for r in range(h) for c in range(w))
        out += bytes([w, h]) + tiles
        objs = m['objects']
        out += struct.pack('>i', len(objs))
        out += bytes(o[0] for o in objs) + bytes(o[1] for o in objs) + bytes(o[2] for o in objs)
        spawns = m['spawns']
        out += struct.pack('>i', len(spawns))
        out += bytes(TYPE[k] for k, _ in spawns) + bytes(p[0] for _, p in spawns) + bytes(p[1] for _, p in spawns)
    return out


def main():
    for name, colours in sorted(SHEETS.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(tile_sheet_file(colours))
    for name, maps in sorted(MAPS.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(map_file(maps))


if __name__ == '__main__':
    main()
