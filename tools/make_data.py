#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources: the /map tables and maps, flat-colour
placeholder images and small MIDI tracks. Run it from the project root after changing a table."""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(path, w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    write(path, data)


def midi(path, notes):
    track = b'\x00\xff\x51\x03\x07\xa1\x20'  # 500000 us per quarter note
    for n in notes:
        track += b'\x00' + bytes([0x90, n, 80]) + b'\x83\x60' + bytes([0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track)


def write(path, data):
    full = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def shorts(table, depth):
    """Length-prefixed big-endian shorts, nested depth deep, as TileMap's readers expect."""
    if depth == 0:
        return struct.pack('>h', table)
    return struct.pack('>h', len(table)) + b''.join(shorts(t, depth - 1) for t in table)


# Sprite sets drawn by MapData.drawMapSprite: set -> (frame id, width, height). Frame id s is cut
# from the sheet listed in MapData.progressRegions; ids 28..31 are tiles, 32 a decoration.
SETS = {0: (22, 22), 1: (24, 24), 2: (24, 20), 3: (24, 24), 4: (24, 24), 5: (40, 40), 6: (40, 40),
        7: (24, 24), 8: (24, 24), 9: (24, 24), 10: (48, 48), 11: (24, 24), 12: (16, 16), 13: (24, 96),
        14: (96, 15), 15: (29, 8), 16: (24, 24), 17: (24, 24), 18: (16, 16), 19: (16, 16), 20: (16, 16),
        21: (8, 8), 22: (8, 8), 23: (8, 8), 24: (24, 24), 25: (24, 24), 26: (24, 24), 27: (16, 16)}
# The player's attack strips reach further than its body.
ATTACK_ANIMS = (20, 21, 22, 23, 26, 27, 28, 29)


def sprite_tables():
    rects = [[0, 0, 0, SETS[s][0], SETS[s][1]] for s in range(28)]
    rects += [[0, 0, 0, 24, 24]] * 4 + [[0, 0, 0, 12, 20]]
    boxes = []
    for s in range(28):
        w, h = SETS[s]
        anims = []
        for a in range(80 if s == 0 else 12):
            bw = 36 if s == 0 and a in ATTACK_ANIMS else w
            anims.append([[s, 0, bw, h]] * 10)
        boxes.append(anims)
    write('/map/nDrawPosData.map', shorts(rects, 2))
    write('/map/npcItemData.map', shorts(boxes, 4))
    write('/map/npcItemSizeData.map', shorts([], 3))


# ---------------------------------------------------------------------------------------------
# Maps: column-major tiles, stored value 0 empty and t + 1 for tile value t (MapData.tileFlags:
# 0 ground, 1 ledge that can be jumped through, 2 hazard, 3 scenery).
W, H = 64, 52
GROUND, LEDGE, HAZARD, SCENERY = 0, 1, 2, 3


class Map:
    def __init__(self):
        self.t = [[-1] * H for _ in range(W)]

    def fill(self, c0, r0, c1, r1, tile=GROUND):
        """Fills columns c0..c1 and rows r0..r1 inclusive."""
        for c in range(c0, c1 + 1):
            for r in range(r0, r1 + 1):
                if 0 <= c < W and 0 <= r < H:
                    self.t[c][r] = tile

    def clear(self, c0, r0, c1, r1):
        self.fill(c0, r0, c1, r1, -1)

    def data(self):
        return bytes(v + 1 for col in self.t for v in col)


def level_maps():
    maps = []
    for level in range(4):
        m = Map()
        m.fill(0, 0, W - 1, H - 1)
        maps.append(m)
    return maps


def level_tables(maps):
    coins = [[], [], [], []]
    objects = [[], [], [], []]
    return coins, objects


def main():
    sprite_tables()
    maps = level_maps()
    header = bytes([len(maps)]) + b''.join(bytes([W, H]) for _ in maps)
    write('/map/mapdata.map', header + b''.join(m.data() for m in maps))
    coins, objects = level_tables(maps)
    for level in range(4):
        rows = [[] for _ in range(12)] + [[[12, x, y] for x, y in coins[level]]]
        write('/map/npcXYData%d.map' % level, shorts(rows, 3))
    write('/map/objXYData.map', shorts(objects, 3))

    # Sprite sheets by GameScreen's image path id; each frame is cut from the sheet's top-left.
    sheets = {'MAP1': (139, 90, 43), 'money1': (255, 215, 0), 'BOX1': (192, 128, 64), 'QIAO': (160, 82, 45),
              'MAP2': (85, 107, 47), 'MAP3': (105, 105, 105), 'MAP4': (112, 88, 128), 'flower': (230, 60, 200),
              'fly': (60, 200, 230), 'normal': (255, 240, 60), 'small': (255, 200, 120), 'large': (255, 160, 80),
              'effect': (240, 240, 255), 'fish': (40, 90, 230), 'text': (250, 120, 140), 'mogu': (230, 90, 40),
              'boss': (150, 20, 30), 'boss1': (90, 30, 130), 'bossrun': (30, 160, 90), 'boss2': (200, 200, 210),
              'zidan': (20, 20, 20)}
    for name, rgb in sheets.items():
        png('/%s.png' % name, 96, 96, rgb)
    # GameRenderer.imageNames, each big enough for every region cut from it.
    ui = {'UI/bg00': (176, 208, (120, 180, 240)), 'UI/bg01': (176, 208, (100, 160, 110)),
          'UI/bg02': (176, 208, (40, 40, 60)), 'UI/bg03': (176, 208, (90, 70, 110)),
          'UI/sp': (120, 60, (200, 30, 30)), 'UI/love': (176, 208, (250, 190, 210)),
          'UI/icon': (25, 22, (255, 120, 0)), 'UI/ui': (91, 47, (60, 200, 90)),
          'UI/menu': (65, 86, (120, 60, 20)), 'UI/help': (160, 99, (255, 230, 170)),
          'UI/load': (16, 19, (110, 70, 40))}
    for name, (w, h, rgb) in ui.items():
        png('/%s.png' % name, w, h, rgb)
    png('/money1.png', 96, 96, sheets['money1'])
    for i, notes in enumerate([[60, 64, 67, 72], [62, 65, 69, 74], [57, 60, 64, 69], [67, 71, 74, 79]]):
        midi('/%d.mid' % (i + 1), notes)


if __name__ == '__main__':
    main()
