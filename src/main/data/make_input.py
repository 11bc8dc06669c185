#!/usr/bin/env python3
"""Writes BelvoLor's data: src/main/resources/input.ame, the blank placeholder
images it names and the blank /m0.mid .. /m4.mid sounds.

The layout is the one CMain, SpriteEngine, GameScreen and Game read
(see the readers named beside each part). Run from anywhere:
    python3 src/main/data/make_input.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')

TAG_GLOBAL, TAG_SPRITES, TAG_RECORDS = 165, 174, 129
TAG_SEQTABLE, TAG_SEQUENCE, TAG_LEVEL, TAG_ENTITY = 231, 234, 206, 119
TAG_FONT, TAG_FONT_END = 241, 238
HOLD = 254


class Out:
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('<B', v)

    def s16(self, v):
        self.b += struct.pack('<h', v)

    def u16(self, v):
        self.b += struct.pack('<H', v)

    def str(self, s):
        self.u8(len(s))
        self.b += s.encode('utf-16-le')

    def pos(self):
        return len(self.b)


# -- strings (CMain.readHeader: 80 entries) ---------------------------------
STRINGS = [''] * 80
STRINGS[0:5] = ['New Game', 'Continue', 'Options', 'Credits', 'Exit']
STRINGS[6:11] = ['Music', 'Sound', 'Back', 'Select', 'Change']
STRINGS[13:21] = ['Perception', 'Sight range and\naimed shots.',
                  'Strength', 'Carry weight, throw\nrange and bursts.',
                  'Agility', 'Cost of moves and\nsnap shots.',
                  'Health', 'Hit points.']
STRINGS[21:27] = ['Mission Complete', 'Mission Failed', 'Agent', 'Armory', 'Laboratory',
                  'Select: upgrade']
STRINGS[27] = 'Right: sell'
STRINGS[29] = 'Start Op'
STRINGS[30:32] = ['Move', 'Walk']
STRINGS[33:37] = ['Strafe', 'Turn', 'Fire', 'Items']
STRINGS[39:54] = ['Reload', 'Next Agent', 'End Turn', 'Close', 'Abort Op', 'Aimed', 'Snap',
                  'Burst', 'Dmg: ', 'Range: ', 'Ammo: ', 'Cost: ', 'Money', 'Load', 'Skip']
STRINGS[54:64] = ['Rank\nKills', 'Select: next agent', 'Recruit', 'Scout', 'Sniper',
                  'Soldier', 'Heavy', 'Runner', 'Commando', 'Weight: ']
STRINGS[64] = 'Weapon'
STRINGS[66:69] = ['Enemy Turn', 'Target', 'Briefing']
STRINGS[69:75] = ['Not enough money', 'Too heavy', 'Maximum reached', 'No Ammo',
                  'Not enough AP', 'No target']
STRINGS[75:80] = [
    'The last cell of the\nsyndicate is gone.',
    'Your agents return\nto the command center.',
    'The city sleeps\nquietly tonight.',
    'Nobody will ever know\nwho kept it safe.',
    'Thanks for playing\nBelvoLor.',
]

# -- globals (18 x s16) ------------------------------------------------------
# [0] money, [1] upgrade base cost, [2] cost per point over [3], [3] start stat,
# [4] AP to switch weapon, [5+2k]/[6+2k] reload AP / spare clips of kind k, [17] item AP
GLOBALS = [1000, 100, 10, 50, 50,
           10, 3,   # 0 pistol
           15, 3,   # 1 submachine gun
           20, 3,   # 2 rifle
           20, 3,   # 3 shotgun
           25, 2,   # 4 sniper rifle
           30, 2,   # 5 machine gun
           50]

# -- items -------------------------------------------------------------------
# item: name, min damage, max damage, range (tiles), weight, cost, unlock stage
# weapon extra: kind, burst shots, AP burst, AP snap, AP aimed,
#               hit bonus burst, snap, aimed, magazine
WEAPONS = [
    (('Pistol', 8, 14, 6, 4, 100, 0), (0, 0, 0, 20, 35, 0, 50, 70, 8)),
    (('Magnum', 12, 20, 6, 5, 300, 1), (0, 0, 0, 25, 40, 0, 45, 70, 6)),
    (('SMG', 6, 12, 6, 6, 250, 0), (1, 3, 30, 20, 0, 35, 45, 0, 24)),
    (('Machine Pistol', 5, 10, 5, 5, 200, 1), (1, 4, 30, 20, 0, 30, 40, 0, 20)),
    (('Rifle', 12, 20, 9, 10, 400, 0), (2, 3, 35, 25, 40, 30, 50, 70, 20)),
    (('Carbine', 10, 18, 8, 8, 350, 1), (2, 3, 30, 20, 35, 35, 50, 65, 20)),
    (('Shotgun', 15, 28, 4, 9, 350, 0), (3, 0, 0, 25, 0, 0, 70, 0, 6)),
    (('Combat Shotgun', 15, 30, 4, 11, 500, 2), (3, 2, 35, 25, 0, 40, 70, 0, 8)),
    (('Sniper Rifle', 25, 40, 14, 12, 700, 1), (4, 0, 0, 0, 50, 0, 0, 90, 5)),
    (('Marksman Rifle', 18, 30, 11, 10, 550, 2), (4, 0, 0, 30, 45, 0, 50, 80, 8)),
    (('Machine Gun', 10, 18, 8, 18, 800, 2), (5, 5, 40, 0, 0, 40, 0, 0, 50)),
    (('Assault MG', 12, 20, 8, 20, 900, 2), (5, 6, 45, 0, 0, 40, 0, 0, 60)),
]
GRENADES = [('Frag Grenade', 20, 30, 4, 2, 100, 0),
            ('HE Grenade', 20, 30, 4, 3, 150, 1),
            ('Pipe Bomb', 20, 30, 4, 4, 120, 2)]
# armour must stand at items 15 to 17: Game and the armory name those ids
ARMOUR = [('Kevlar Vest', 2, 5, 0, 6, 200, 0),
          ('Ceramic Vest', 4, 8, 0, 9, 400, 1),
          ('Composite Armor', 6, 12, 0, 12, 600, 2)]
MEDKITS = [('Medkit', 25, 26, 0, 2, 80, 0)]
assert len(WEAPONS) + len(GRENADES) == 15

# -- images (SpriteEngine.readHeader) -----------------------------------------
# name, width, height, colour: each a blank single-colour placeholder
IMAGES = [
    ('title.png', 128, 40, (40, 60, 40)),        # 0 intro and menu title
    ('menu.png', 48, 16, (120, 140, 120)),       # 1 menu markers and logo
    ('lab.png', 32, 48, (60, 60, 90)),           # 2 laboratory
    ('center.png', 48, 48, (50, 80, 50)),        # 3 command center
    ('ui.png', 128, 16, (200, 200, 120)),        # 4 arrows, icons and HUD
    ('agent.png', 12, 14, (60, 200, 60)),        # 5 agents (sequence 0)
    ('soldier.png', 12, 14, (200, 60, 60)),      # 6 soldiers and targets (sequence 1)
    ('turret.png', 14, 14, (230, 140, 30)),      # 7 turrets (sequence 2)
    ('font.png', 3, 5, (255, 255, 255)),         # 8 font
    ('fontgrey.png', 3, 5, (120, 120, 120)),     # 9 font, greyed entries
    ('tiles.png', 16, 16, (90, 90, 90)),         # 10 map floor
    ('ending.png', 128, 80, (30, 30, 70)),       # 11 ending
    ('hit.png', 10, 10, (255, 230, 0)),          # 12 hit markers (sequence 3)
]

# frames: image, anchor x, anchor y (place in the image), width, height, offset x, y
FRAMES = []


def frame(image, w, h, ox=0, oy=0):
    FRAMES.append((image, 0, 0, w, h, ox, oy))
    return len(FRAMES) - 1


F_TITLE = frame(0, 128, 40)
F_SEL = frame(1, 8, 8)
F_UNSEL = frame(1, 8, 8)
F_LOGO = frame(1, 48, 16, 24, 8)
F_LAB = frame(2, 32, 48)
F_CENTER = frame(3, 48, 48, 24, 24)
F_ARROWS = [frame(4, 5, 5) for _ in range(4)]          # left, right, up, down
F_WEAPONS = [frame(4, 12, 6, 6, 3) for _ in range(6)]  # one per weapon kind
F_GRENADE, F_MEDKIT, F_ARMOUR = [frame(4, 8, 8, 4, 4) for _ in range(3)]
F_HUD = frame(4, 128, 8)
F_HUD_HP = frame(4, 6, 6)
F_HUD_AP = frame(4, 6, 6)
F_SELECTED = frame(4, 12, 3, 6, -4)
F_FLASH = [frame(4, 4, 4, 2, 2) for _ in range(4)]     # facing right, left, up, down
F_HIT = [frame(4, 3, 3, 1, 1) for _ in range(2)]       # 27 and 27 + 1
F_MARKER = frame(4, 10, 10, 5, 5)
F_SLOT = frame(4, 2, 6)
F_AGENT = frame(5, 12, 14, 6, 10)
F_SOLDIER = frame(6, 12, 14, 6, 10)
F_TURRET = frame(7, 14, 14, 7, 10)
F_GLYPH = frame(8, 3, 5, 0, 5)
F_FLOOR = frame(10, 16, 16, 8, 8)
F_ENDING = frame(11, 128, 80)
F_BLAST = frame(12, 10, 10, 5, 5)

SEQUENCE_FRAME_IDS = [F_TITLE, F_SEL, F_UNSEL, F_LOGO, F_TITLE] + F_ARROWS + F_WEAPONS + \
    [F_GRENADE, F_MEDKIT, F_ARMOUR, F_TITLE, F_HUD, F_HUD_HP, F_HUD_AP, F_SELECTED] + \
    F_FLASH + [F_HIT[0], F_TITLE, F_CENTER, F_MARKER, F_SLOT, F_ENDING]
assert len(SEQUENCE_FRAME_IDS) == 33

# -- sequences (SpriteEngine.loadSequence) --------------------------------------
# 0 agents, 1 soldiers and targets, 2 turrets, 3 hit markers; three modes
# (0 stand, 1 walk, 2 fall), four strips, one per facing; every mode holds.
SEQUENCES = [(5, F_AGENT, 1), (6, F_SOLDIER, 1), (7, F_TURRET, 1), (12, F_BLAST, 3)]

# -- levels (Game.loadLevel) ------------------------------------------------------
# '#' wall that blocks moving and sight, '+' wall that blocks moving only,
# '.' floor; A agent, S soldier, P patrolling soldier, T turret, X target, M marker
LEVELS = [
    ('Operation First Light\n'
     'A syndicate cell holds\nthe old warehouse.\n'
     'Eliminate every soldier.\nTheir turret guards\nthe east door.', 1, 500, [
        '############',
        '#..........#',
        '#.....S....#',
        '#..###.....#',
        '#..#.......#',
        '#..#....S..#',
        '#.....++...#',
        '#AA.......T#',
        '#AA........#',
        '############']),
    ('Operation Dead Drop\n'
     'Our courier left a\ncase in the yard.\n'
     'Reach the marked spot\nwith any agent.', 2, 700, [
        '############',
        '#AA........#',
        '#AA....S...#',
        '#...####...#',
        '#......#...#',
        '#..P...#...#',
        '#..........#',
        '#.....++..M#',
        '#..........#',
        '############']),
    ('Operation Nightfall\n'
     'The syndicate heads\nmeet tonight.\n'
     'Assassinate both\ntargets.', 3, 1000, [
        '############',
        '#....X.....#',
        '#..........#',
        '#.S..####..#',
        '#.......#..#',
        '#...T...#X.#',
        '#......S...#',
        '#AA........#',
        '#AA........#',
        '############']),
]

# enemy stats: behaviour, sight, aim, agility, max HP, weapon, armour, unused, facing
SOLDIER = [0, 50, 40, 40, 40, 2, -1, 0, 4]
PATROL = [2, 50, 40, 40, 40, 4, -1, 0, 4]
TURRET = [1, 60, 50, 30, 60, 10, 15, 0, 6]
TARGET = [3, 40, 30, 30, 30, 0, -1, 0, 4]
ENTITY_TYPES = {'A': 0, 'S': 1, 'P': 1, 'T': 2, 'M': 3, 'X': 4}
ENTITY_ORDER = 'ASPXTM'   # sequences are asked for in entity order: 0, 1, 2, then 3


def write_level(o, name, mission, reward, rows):
    cols, nrows = len(rows[0]), len(rows)
    o.u8(TAG_LEVEL)
    o.u8(10)                  # tile image
    o.u8(cols)
    o.u8(nrows)
    o.u8(16)
    o.u8(16)
    for row in rows:
        for c in row:
            o.u8(255 if c in '#+' else 0)
    walls = [{'#': 2, '+': 1}.get(c, 0) for row in rows for c in row]
    walls += [0] * (-len(walls) % 4)
    for i in range(0, len(walls), 4):
        o.u8(walls[i] << 6 | walls[i + 1] << 4 | walls[i + 2] << 2 | walls[i + 3])
    o.u8(TAG_GLOBAL)
    o.str(name)
    o.s16(mission)
    o.s16(reward)
    o.u8(TAG_GLOBAL)
    entities = [(ENTITY_ORDER.index(c), c, x, y)
                for y, row in enumerate(rows) for x, c in enumerate(row) if c in ENTITY_TYPES]
    entities.sort()
    o.u8(len(entities))
    for _, c, x, y in entities:
        o.u8(TAG_ENTITY)
        o.u8(ENTITY_TYPES[c])
        o.u8(x)
        o.u8(y)
        o.u8(TAG_GLOBAL)
        if c == 'M':
            o.s16(0)
            o.s16(0)
        elif c != 'A':
            for v in {'S': SOLDIER, 'P': PATROL, 'T': TURRET, 'X': TARGET}[c]:
                o.s16(v)
            points = [(x, y), (x + 4, y)] if c == 'P' else []
            o.u8(len(points))
            for px, py in points:
                o.u8(TAG_GLOBAL)
                o.u16(px)
                o.u16(py)
                o.u8(TAG_GLOBAL)
        o.u8(TAG_GLOBAL)


def write_sequence(o, image, base, blast_frames):
    o.u8(TAG_SEQUENCE)
    o.u8(image)
    o.s16(base)
    o.u8(3)
    for mode in range(3):
        o.u8(HOLD)
        o.u8(4)
        for facing in range(4):
            count = blast_frames if mode == 0 and facing == 0 else 1
            o.u8(count)
            o.u8(facing)
            for _ in range(count):
                o.u8(0)
                o.u8(1)


def build():
    o = Out()
    # A. globals (CMain.readGlobals / readHeader / readItem)
    o.u8(TAG_GLOBAL)
    o.s16(1010)
    o.str('BelvoLor')
    for s in STRINGS:
        o.str(s)
    for v in GLOBALS:
        o.s16(v)
    o.s16(len(WEAPONS) + len(GRENADES) + len(ARMOUR) + len(MEDKITS))
    o.u8(len(WEAPONS))

    def item(fields):
        o.str(fields[0])
        for v in fields[1:]:
            o.s16(v)

    for it, weapon in WEAPONS:
        o.u8(TAG_GLOBAL)
        item(it)
        for v in weapon:
            o.s16(v)
        o.u8(TAG_GLOBAL)
    for group in (GRENADES, ARMOUR, MEDKITS):
        o.u8(len(group))
        for it in group:
            o.u8(TAG_GLOBAL)
            item(it)
            o.u8(TAG_GLOBAL)
    o.u8(TAG_GLOBAL)
    # B. sprites (SpriteEngine.readHeader)
    o.u8(TAG_SPRITES)
    o.u8(len(IMAGES))
    for name, _, _, _ in IMAGES:
        o.str(name)
    o.u8(TAG_SPRITES)
    o.s16(len(FRAMES))
    for f in FRAMES:
        o.u8(f[0])
        for v in f[1:]:
            o.s16(v)
    o.u8(TAG_SPRITES)
    o.u8(len(SEQUENCE_FRAME_IDS))
    for v in SEQUENCE_FRAME_IDS:
        o.s16(v)
    # C. records: level offsets, then the offset of the sequence table
    o.u8(TAG_RECORDS)
    o.u8(len(LEVELS))
    level_at = o.pos()
    for _ in LEVELS:
        o.s16(0)
    table_at = o.pos()
    o.u16(0)
    o.u8(0)                   # the table must lie past its own offset
    struct.pack_into('<H', o.b, table_at, o.pos())
    # D. sequence table (SpriteEngine.readSequenceTable)
    o.u8(TAG_SEQTABLE)
    o.u8(len(SEQUENCES))
    seq_at = o.pos()
    for _ in SEQUENCES:
        o.s16(0)
    o.u16(o.pos() + 2)
    # E. font (GameScreen.loadFont): one range of images 8 and 9
    o.u8(1)
    o.u8(TAG_FONT)
    o.u8(8)
    o.u16(32)
    o.u16(126)
    for c in range(32, 127):
        o.u8(255 if c == 32 else 0)
    o.u8(TAG_FONT_END)
    # level records, then the sequences in the order they are asked for
    for i, level in enumerate(LEVELS):
        struct.pack_into('<h', o.b, level_at + 2 * i, o.pos())
        write_level(o, *level)
    for i, seq in enumerate(SEQUENCES):
        struct.pack_into('<h', o.b, seq_at + 2 * i, o.pos())
        write_sequence(o, *seq)
    assert o.pos() < 8192, 'a classpath stream skips at most 8191 bytes'
    return bytes(o.b)


def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# the shortest MIDI file: one track holding only its end
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0'


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'input.ame'), 'wb') as f:
        f.write(build())
    for name, w, h, rgb in IMAGES:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(png(w, h, rgb))
    for n in range(5):
        with open(os.path.join(OUT, 'm%d.mid' % n), 'wb') as f:
            f.write(MIDI)


if __name__ == '__main__':
    main()
