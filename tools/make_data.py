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
# The player's attack strips reach further than its body: 48 wide, and 48 high, so a blow reaches a
# flyer hovering with its bottom 23 above the player's feet.
ATTACK_ANIMS = (20, 21, 22, 23, 26, 27, 28, 29)


def sprite_tables():
    rects = [[0, 0, 0, SETS[s][0], SETS[s][1]] for s in range(28)]
    rects += [[0, 0, 0, 24, 24]] * 4 + [[0, 0, 0, 12, 20]]
    boxes = []
    for s in range(28):
        w, h = SETS[s]
        anims = []
        for a in range(80 if s == 0 else 12):
            attack = s == 0 and a in ATTACK_ANIMS
            anims.append([[s, 0, 48 if attack else w, 48 if attack else h]] * 10)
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


def section(m, floor_row, c0=0, c1=W - 1, depth=4):
    """Ground from the floor row down, columns c0..c1."""
    m.fill(c0, floor_row, c1, floor_row + depth - 1)


def pit(m, c0, c1, floor_row, bottom_row, tile=-1):
    """Carves columns c0..c1 from the floor row down to the pit's own floor at bottom_row."""
    m.fill(c0, floor_row, c1, bottom_row - 1, tile)


def spike_pits(m, npcs, types=(17,)):
    """Type-17 npcs sit at the bottom of a pit: y + 1 is the top of the pit's floor row."""
    for x, y, t in npcs:
        if t in types:
            bottom = (y + 1) // 24
            top = bottom - 1
            while top > 0 and m.t[x // 24][top - 1] == GROUND:
                top -= 1
            m.clear(x // 24, max(top, bottom - 3), x // 24, bottom - 1)


# Chapter 1 (level 0), laid out from Player2.stageBounds[0], zoneBounds[0], hitBoxes[0] and the
# items and npcs of GameCanvas.loadItemData / loadNpcData.
L0_SPIKES = [(x, 239, 17) for x in (288, 312, 432, 456, 672, 696)] + \
    [(x, 551, 17) for x in (144, 168, 192, 216, 360, 384, 504, 672, 696, 960, 984)] + \
    [(x, 911, 17) for x in (264, 288, 312, 336, 744, 768, 792)] + [(x, 1199, 17) for x in range(0, 240, 24)]


def level0():
    m = Map()
    # Section 0: floor 192 (row 8). A hazard pit at columns 38-39, past the gate; the swing at x 648..672
    # (hitBoxes side 1) lifts the player to the ledge at y 120, then the ledge at y 96 passes over
    # the gate (npc 13 at x 887), down to the exit past x 1161.
    section(m, 8, depth=5)
    pit(m, 38, 39, 8, 10, HAZARD)
    m.fill(22, 5, 29, 5, LEDGE)
    m.fill(28, 4, 42, 4, LEDGE)
    m.fill(45, 6, 46, 6, LEDGE)
    m.fill(46, 4, 47, 4, LEDGE)
    # Section 1: floor 504 (row 21), raised to 480 from column 24; the swing crosses the spikes
    # at columns 6-9.
    section(m, 21, 0, 23, depth=5)
    section(m, 20, 24, W - 1, depth=6)
    m.clear(28, 20, 29, 20)
    m.clear(40, 20, 41, 20)
    # Section 2: floor 864 (row 36). Steps up to the shelf at y 768 where the energy-51 box waits;
    # it falls down the shaft at column 29 and the bridge (npc 14 at x 720) spans the spikes. The
    # walker at x 617 patrols the floor under the shelf (x 585..670).
    section(m, 36, depth=5)
    for i, c in enumerate((21, 22, 23)):
        m.fill(c, 35 - i, c, 35)
    m.fill(24, 32, 28, 32)
    m.fill(42, 32, 47, 32)
    # Section 3: floor 1152 (row 48), the spike pit at columns 0-9, ledges up to the platform
    # above the boss and under the boxes at y 1032.
    section(m, 48, depth=4)
    m.fill(20, 46, 25, 46, LEDGE)
    m.fill(17, 43, 17, 43, LEDGE)
    m.fill(23, 43, 23, 43, LEDGE)
    spike_pits(m, L0_SPIKES)
    return m


def level1():
    """Chapter 2: floors 168, 528, 816 and 1152; upper routes over the widest spike pits."""
    m = Map()
    section(m, 7, depth=5)
    m.fill(41, 4, 47, 4, LEDGE)          # reached by the swing from x 912..936 (hitBoxes[1])
    m.fill(23, 5, 24, 5, LEDGE)          # under the walker at x 575, y 120
    m.fill(29, 3, 29, 3, LEDGE)          # under the box at x 696, y 72
    section(m, 22, depth=5)
    m.fill(2, 18, 26, 18, LEDGE)         # from the big box at x 120 over the spikes
    m.fill(3, 21, 4, 21)                 # a step up to the big box
    m.fill(12, 15, 14, 15, LEDGE)        # under the big box at x 312, y 360
    section(m, 34, 0, 21, depth=5)
    for i, c in enumerate((3, 4, 5, 6)):  # steps up to the route at y 720 over the spikes
        m.fill(c, 33 - i, c, 33)
    m.fill(7, 30, 21, 30, LEDGE)
    m.fill(17, 32, 21, 32, LEDGE)        # where the left swing from x 542..552, y 840 lands
    section(m, 35, 22, W - 1, depth=4)   # y 840 from x 528: both swings' start boxes, past the spikes
    section(m, 48, depth=4)
    m.fill(36, 46, 37, 46, LEDGE)        # under the walker at x 887, y 1104
    m.fill(42, 43, 44, 43, LEDGE)        # under the big box at x 1032, y 1032
    spike_pits(m, L1_SPIKES)
    return m


L1_SPIKES = [(x, 215, 17) for x in (216, 240, 264, 288, 792, 816, 1008, 1032, 1056)] + \
    [(x, 575, 17) for x in (360, 384, 408, 432, 456, 888)] + [(x, 863, 17) for x in range(168, 336, 24)] + \
    [(x, 887, 17) for x in list(range(336, 504, 24)) + [840, 864, 888]] + \
    [(x, 1199, 17) for x in (312, 336, 360, 672, 696, 720)]


def level2():
    """Chapter 3: from the top (x 542, y 168) the floors zigzag down, dropping clear of the spikes,
    row 28 passing x 1319 above y 827 (the bonus section), to the bottom floor at 1080 and the
    boss at x 143. The boxes at x 792..840 bridge the spike pit of the bottom floor."""
    m = Map()
    for row, c0, c1 in [(7, 3, 30), (14, 0, 58), (21, 16, 62), (28, 0, 57), (35, 55, 62), (40, 8, 26)]:
        m.fill(c0, row, c1, row + 1)
    m.fill(34, 30, 38, 32)               # a dip in row 28 down to y 768, where the boxes at x 840 and 888
    m.clear(35, 28, 37, 31)              # stand; the swing from the big box lifts the player out on to
    m.fill(38, 28, 38, 28, LEDGE)        # the ledge tile at x 912
    m.fill(27, 41, 50, 41, LEDGE)        # y 984, reached by the swing from the step at x 648
    m.fill(0, 45, W - 1, H - 1)
    m.fill(0, 0, 0, H - 1)
    m.fill(W - 1, 0, W - 1, H - 1)
    for c in (32, 33, 34, 57, 58):       # the spikes at y 1142 stand in pits of the bottom floor
        m.clear(c, 45, c, 47)
    m.fill(36, 44, 36, 44)               # a step up to the two-high box stack at x 840
    m.fill(27, 44, 28, 44)               # y 1056: the swing's start and the walker at x 672
    return m


def level3():
    """Chapter 4: floors 216, 576, 864 and 1152; ledges from the swings (hitBoxes[3]) pass over
    the spike pits."""
    m = Map()
    section(m, 9, depth=5)
    m.fill(6, 6, 17, 6, LEDGE)
    m.fill(32, 6, 39, 6, LEDGE)
    section(m, 24, depth=5)
    m.fill(5, 21, 33, 21, LEDGE)         # on to the top of the box wall at x 816
    m.fill(10, 20, 10, 20, LEDGE)        # y 480: the swing's start at x 241..251
    section(m, 36, depth=5)
    m.fill(10, 34, 30, 34, LEDGE)
    section(m, 48, depth=4)
    spike_pits(m, [(x, 263, 17) for x in (168, 192, 216, 288, 312, 336, 360, 384, 744, 768, 792, 816, 840, 864,
                                         888, 912)] + [(x, 623, 17) for x in range(528, 648, 24)]
               + [(x, 911, 17) for x in range(288, 720, 24)] + [(x, 1199, 17) for x in range(384, 480, 24)])
    return m


def level_maps():
    return [level0(), level1(), level2(), level3()]


def level_tables():
    coins = [[(x, 190) for x in range(80, 560, 48)] + [(x, 118) for x in range(600, 700, 32)]
             + [(x, 94) for x in range(720, 1000, 40)] + [(x, 502) for x in range(260, 520, 40)]
             + [(x, 862) for x in range(420, 620, 40)] + [(x, 1150) for x in range(560, 760, 40)],
             [(x, 166) for x in range(100, 400, 40)], [(x, 166) for x in range(100, 400, 40)],
             [(x, 214) for x in range(100, 400, 40)]]
    objects = [[(7, 2, 0), (7, 20, 0), (20, 10, 0), (35, 40, 0), (47, 30, 0)], [(6, 3, 0)], [(6, 3, 0)], [(8, 3, 0)]]
    return coins, objects


def main():
    sprite_tables()
    maps = level_maps()
    header = bytes([len(maps)]) + b''.join(bytes([W, H]) for _ in maps)
    write('/map/mapdata.map', header + b''.join(m.data() for m in maps))
    coins, objects = level_tables()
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
    for i, notes in enumerate([[60, 64, 67, 72], [62, 65, 69, 74], [57, 60, 64, 69], [67, 71, 74, 79]]):
        midi('/%d.mid' % (i + 1), notes)


if __name__ == '__main__':
    main()
