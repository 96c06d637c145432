#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the plain tables below.

    python3 tools/makedata.py

d.x   sprite groups, sequences, parts and sprites, the argument counts of script conditions and
      actions, and the slot counts and offsets of r.x (SpriteCache.loadData)
r.x   images (PNG), one object grid with its scripts per area, and short blocks (loadPending)
a.x   one record per area: flags, sprite groups to load, texts to load (Actor.loadArea)
c.x   palette swap tables (MainGame.loadTable)
text__<locale>.txt, lang, font, snd, and the PNG screens that MainGame loads.
All art is a flat-colour placeholder.
"""
import os
import struct
import zlib

from fontsnd import make_font, make_snd

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------------------------------------
# Encodings
# ---------------------------------------------------------------------------------------------

def cs(v):
    """SpriteCache.readCompactShort: one byte for 0..127, else two bytes."""
    if 0 <= v <= 127:
        return bytes([v])
    if 128 <= v <= 0x3FFF:
        return bytes([0x80 | (v >> 8), v & 0xFF])
    assert -16384 <= v < 0, v
    u = v & 0xFFFF
    return bytes([u >> 8, u & 0xFF])


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(w, h, colors, pixel=None):
    """Palette PNG (colour type 3), so that palette swaps can rewrite its PLTE chunk."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    if pixel is None:
        # fill colour 0 with a one-pixel border of colour 1
        pixel = lambda x, y: 1 if x in (0, w - 1) or y in (0, h - 1) else 0
        if len(colors) == 1:
            colors = colors + [dim(colors[0])]
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    plte = b''.join(struct.pack('>I', c)[1:] for c in colors)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def dim(c):
    return ((c >> 17 & 0x7F) << 16) | ((c >> 9 & 0x7F) << 8) | (c >> 1 & 0x7F)


# ---------------------------------------------------------------------------------------------
# Sprite groups: one image a group, each sequence a number of frames of that image
# ---------------------------------------------------------------------------------------------

GROUPS = 109
SEQUENCES = 64
HERO_RED = 0xC03030          # recoloured by palette table 1 for the second hero
HERO_BLUE = 0x3050D0
FIGHTERS = range(21, 29)     # battle sprites: 21 and 22 the heroes, 23.. the enemies
RESULTS = (31, 32)           # stats[15]: the win animation of each hero
BACKDROPS = (2, 3)

# group: (width, height, dx, dy, colour); dx, dy place the image relative to the drawn point
LOOK = {}
for g in range(GROUPS):
    LOOK[g] = (20, 20, -10, -10, 0x808080 + (g * 0x0B0705 & 0x3F3F3F))
for g in (5,):
    LOOK[g] = (8, 8, 0, 0, 0x203060)
for g in (6, 7):
    LOOK[g] = (16, 16, 0, 0, 0x203060)
LOOK[8] = (22, 22, 0, 0, 0x182850)
LOOK[4] = (14, 14, 0, 0, 0x806020)
LOOK[9] = (6, 12, 0, -6, 0xC0A030)
LOOK[10] = (8, 8, -4, -4, 0xF0E060)
LOOK[1] = (8, 6, -4, -3, 0xF0F0F0)
for g in (11, 12, 13, 14, 15, 16):
    LOOK[g] = (16, 22, -8, -14, HERO_RED)
LOOK[17] = (52, 62, 1, -63, 0xD0A080)
LOOK[108] = (52, 62, 1, -63, 0xA0D080)
LOOK[18] = (16, 16, -8, -8, 0x60C0C0)
LOOK[19] = (40, 40, -20, -20, 0xF08020)
LOOK[20] = (16, 16, -8, -8, 0x40A0E0)
LOOK[41] = (24, 24, -12, -12, 0x406040)   # floor
LOOK[44] = (24, 24, -12, -12, 0xB09030)   # door
LOOK[51] = (24, 24, -12, -12, 0x604020)   # wall
LOOK[106] = (60, 60, -30, -30, 0xE0C040)
LOOK[107] = (20, 20, -10, -10, 0xF0F0A0)
for g in FIGHTERS:
    LOOK[g] = (40, 56, -20, -56, HERO_RED if g in (21, 22) else 0x70A030 + (g - 23) * 0x100810)
for g in RESULTS:
    LOOK[g] = (40, 56, -20, -56, HERO_RED)
LOOK[2] = (240, 110, -120, -110, 0x5070A0)
LOOK[3] = (240, 110, -120, -110, 0x303848)


def frames(g, s):
    """Frame count of sequence s of group g."""
    if g in FIGHTERS:
        return 6 if s <= 10 else 1          # animations 0..10 of BattleUnit
    if g in RESULTS:
        return 8 if s == 0 else 1
    if g == 19:
        return 20 if s < 5 else 1           # move art: the hit lands at frame 14
    if g == 67:
        return 10 if s == 0 else 1          # the delayed action waits one pass of its animation
    if (g, s) in ((66, 1), (91, 3)):
        return 0                            # a picked-up item is gone
    if g in BACKDROPS:
        return 1 if s < 2 else 0
    return 1


def build_sprites():
    parts = []        # part -> list of (sprite, dx, dy)
    part_of = {}      # (group, shift) -> part index
    index = []        # partIndices
    sequences = []
    for g in range(GROUPS):
        w, h, dx, dy, _ = LOOK[g]
        starts = []
        for s in range(SEQUENCES):
            starts.append(len(index))
            for f in range(frames(g, s)):
                # fighters step a little with each frame so that a battle can be watched
                shift = (f * 3 if f < 3 else (5 - f) * 3) if g in FIGHTERS else 0
                if g in BACKDROPS and s == 1:
                    shift = 1000    # the ground hangs below the drawn point
                key = (g, shift)
                if key not in part_of:
                    part_of[key] = len(parts)
                    if shift == 1000:
                        parts.append([(g, dx, 0)])
                    else:
                        parts.append([(g, dx + shift, dy)])
                index.append(part_of[key])
        sequences.append(starts)
    sprites = [(g, 0, 0, LOOK[g][0], LOOK[g][1]) for g in range(GROUPS)]
    return sequences, index, parts, sprites


# Argument counts. Conditions (Actor.tryScripts): 0 always, 1 rectangle, 3 item count, 4 last
# mover beaten, 5 tapped object, 6 variable, 7 level. Actions: Actor.runScript.
CONDITION_ARGS = [0, 4, 0, 3, 1, 1, 3, 2]
ACTION_ARGS = [2, 2, 1, 4, 1, 1, 1, 1, 1, 3, 0, 0, 2, 2, 1, 2, 1, 4, 1, 1,
               1, 1, 0, 0, 3, 1, 1, 0, 3, 1, 0, 1, 1, 1, 0, 1, 1]


# ---------------------------------------------------------------------------------------------
# Levels: first stage and area count of each level (short block 1)
# ---------------------------------------------------------------------------------------------

LEVEL_FIRST = [12, 19, 27, 41, 53, 0, 6, 33, 47, 59]
LEVEL_COUNT = [7, 8, 6, 6, 6, 6, 6, 8, 6, 6]
AREAS = 65
W, H = 16, 16      # tiles across (first index) and down (second index)
DOOR_Y = 6

# object ids (the id field, which scripts name)
LEVER, NPC, TRAINER, GUARD, TORCH, TIMER, CRATE = 10, 20, 21, 22, 30, 31, 40

# text slots
ITEMS, UI, INFO = 0, 1, 2
T_WELCOME, T_LEVER, T_FIGHT, T_TRAINER, T_GUARD, T_MAP, T_EXIT = 3, 4, 5, 6, 7, 8, 9
T_TUTORIAL = 10
AREA_NAMES = 0x91
RELICS, END_SECOND, END_FIRST, MESSAGES, SOFTKEYS = 182, 293, 295, 300, 352
TEXT_SLOTS = 353

# items: <K|R|A><amount>#<name>
ITEM_NAMES = ['K0#Letter', 'R25#Potion', 'K0#Map'] + ['A0#Relic %d' % i for i in range(3, 64)]
ITEM_NAMES[38] = 'K0#Old key'
ITEM_NAMES[40] = 'R10#Apple'
ITEM_NAMES[54] = 'A0#Amulet'
POTION, MAP, KEY, APPLE, AMULET = 1, 2, 38, 40, 54


def floor():
    return (2, [0, 0])      # Pair class, first 0: floor


def wall():
    return (2, [10, 0])     # first 10 and more blocks the way


def door():
    return (2, [1, 0])


def obj(kind, **f):
    """Object cells: class index + 1 and the fields in SpriteCache's order."""
    order = {3: ['strength', 'agility', 'delay', 'id', 'inactive'],
             4: ['strength', 'agility', 'fired', 'id', 'inactive'],
             5: ['strength', 'agility', 'fired', 'id', 'inactive', 'requiredItem', 'missingText'],
             6: ['strength', 'agility', 'id', 'inactive', 'homeX', 'homeY', 'awayX', 'awayY', 'enemyLevel'],
             2: ['strength', 'agility', 'id', 'inactive']}[kind]
    return (kind + 1, [f.get(name, 0) for name in order])


def script(state, conditions, actions):
    return [[state] + conditions, actions]


def area_grid(level, n):
    """Tiles, objects and scripts of area n of a level."""
    first, count = LEVEL_FIRST[level], LEVEL_COUNT[level]
    stage = first + n
    tiles = [[wall() if x in (0, W - 1) or y in (0, H - 1) else floor() for y in range(H)] for x in range(W)]
    objects = [[None] * H for _ in range(W)]
    scripts = []
    # a door on the right leads on, one on the left leads back
    if n < count - 1:
        tiles[W - 1][DOOR_Y] = door()
        scripts += script(1, [1, W - 1, DOOR_Y, W - 1, DOOR_Y], [3, stage + 1, 1, DOOR_Y, 3])
    else:
        tiles[W - 1][DOOR_Y] = door()
        last = [34] if level in (4, 9) else [16, MESSAGES + level]
        scripts += script(1, [1, W - 1, DOOR_Y, W - 1, DOOR_Y], last)
    if n > 0:
        tiles[0][DOOR_Y] = door()
        scripts += script(1, [1, 0, DOOR_Y, 0, DOOR_Y], [3, stage - 1, W - 2, DOOR_Y, 2])
    for x in range(4, 10):
        tiles[x][3] = wall()
    if n == 0:
        # entry: place the hero, greet, name the place
        entry = [3, stage, 2, DOOR_Y, 3, 21, 0]
        if level in (0, 5):
            entry += [7, T_WELCOME, 36, 5, 13, 10, 9, 30, 2, MAP]
        scripts += script(0, [0], entry)
    if level not in (0, 5):
        return tiles, objects, scripts
    # the first level of each hero holds every kind of script action
    if n == 0:
        objects[4][8] = obj(4, strength=POTION)                                # chest: a potion
        objects[6][9] = obj(4, strength=KEY)                                   # the key lies about
        objects[9][8] = obj(5, strength=AMULET, requiredItem=KEY, missingText=0) # locked chest
        objects[11][2] = obj(2, strength=0, agility=1, id=LEVER)               # a lever
        objects[2][9] = obj(3, strength=0, agility=1, id=TIMER)                # a clockwork
        scripts += script(0, [3, MAP, 0, 1], [7, T_MAP, 19, 0])                # reading the map
        scripts += script(1, [5, LEVER], [25, 0, 28, W - 1, DOOR_Y, 3])
        scripts += script(0, [6, 0, 0, 2], [7, T_LEVER, 22, 15, TIMER, 5, 23, 35, 0, 29, 15, 12, 6, 9, 30, 0, 1, 1])
        scripts += script(0, [6, 1, 0, 1], [31, 1, 32, 1, 33, 1, 18, AMULET, 8, 1])
    elif n == 1:
        objects[10][8] = obj(2, strength=0, agility=2, id=NPC)                 # a fighter
        scripts += script(0, [5, NPC], [7, T_FIGHT, 19, 1, 17, 4, 0, 0, 0, 6, NPC, 26, 1])
    elif n == 2:
        objects[10][8] = obj(2, strength=0, agility=3, id=TRAINER)             # a trainer
        objects[3][9] = obj(2, strength=0, agility=5, id=CRATE)                # a crate
        scripts += script(0, [5, TRAINER], [24, 0, T_TUTORIAL, 5, 6, TRAINER, 9, CRATE, 3, 10])
    elif n == 3:
        objects[5][8] = obj(6, strength=5, agility=2, id=GUARD, homeX=5, homeY=8, awayX=10, awayY=8, enemyLevel=0)
        scripts += script(0, [4, GUARD], [7, T_GUARD, 2, APPLE, 20, 1, 27])
    elif n == 4:
        objects[7][10] = obj(2, strength=0, agility=4, id=TORCH)               # a torch
        scripts += script(0, [5, TORCH], [14, TORCH, 1, 7, 5, 4, MAP, 5, TORCH, 10, 11])
    return tiles, objects, scripts


def area_record(level, n):
    dark = 0x80 if level in (0, 5) and n == 4 else 0
    groups = [41, 44, 51, 56, 60, 65, 66, 67, 84, 91]
    texts = [T_WELCOME, T_LEVER, T_FIGHT, T_TRAINER, T_GUARD, T_MAP, T_EXIT]
    out = bytes([dark | BACKDROPS[n % 2], len(groups)]) + bytes(groups) + bytes([len(texts)])
    return out + b''.join(struct.pack('>H', t) for t in texts)


def encode_grid(tiles, objects, scripts):
    out = cs(2) + cs(W) + cs(H)
    for layer in (tiles, objects):
        for x in range(W):
            for y in range(H):
                cell = layer[x][y]
                if cell is None:
                    out += cs(0)
                else:
                    out += cs(cell[0]) + cs(len(cell[1])) + b''.join(cs(v) for v in cell[1])
    out += cs(len(scripts) // 2)
    for s in scripts:
        out += cs(len(s)) + b''.join(cs(v) for v in s)
    return out


def stage_level(stage):
    for level in range(10):
        if LEVEL_FIRST[level] <= stage < LEVEL_FIRST[level] + LEVEL_COUNT[level]:
            return level, stage - LEVEL_FIRST[level]
    raise ValueError(stage)


# ---------------------------------------------------------------------------------------------
# Short blocks
# ---------------------------------------------------------------------------------------------

# BattleUnit stats: group, attack, defense, max hp, exp, extra groups 5 and 6, attack chance,
# delay, counter chance, band of attack 6, defend chance, return chance, chain chance, palette,
# win animation group
FIGHTER_ROWS = [
    [21, 7, 2, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 31],      # first hero
    [22, 7, 2, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32],      # second hero (palette 1 is set by Hero)
] + [[23 + i, 3, 1, 14 + 3 * i, 10 + 2 * i, 0, 0, 10, 0, 20, 30, 20, 10, 10, 0, 31] for i in range(6)]
PHASES = [[3, 3, 4, 3, 3, 4, 4, 4, 4]]                  # spell, attack, slash of attack types 0..2
ARCADE = [[2, 0, 2], [3, 1, 0], [4, 2, 0]]              # fighter row, level offset; row 0 names the backdrop
RELIC_RINGS = [[3, POTION, KEY, AMULET]] * 6


def short_block(rows):
    out = cs(len(rows)) + cs(len(rows[0]))
    return out + b''.join(cs(v) for r in rows for v in r)


# ---------------------------------------------------------------------------------------------
# Texts
# ---------------------------------------------------------------------------------------------

UI_TEXTS = [
    'New game|Arcade|Relics|More games|Options|Help|About|Exit',
    'Continue|New game',
    'Caspian|Lucy',
    'Play|High scores',
    'Music: on|Music: off|Next language',
    'Controls|Exploring|Battles',
    '|'.join(['Move with the arrows or 2, 4, 6 and 8.', 'Fire or 5 acts on what stands in front of you.',
              'The left soft key opens the pages of the level:', '', '1. the name of the area,', '2. your hero,',
              '3. your keys,', '4. your restoratives,', '5. your artifacts.', '', 'Keys 4 and 6 turn the pages.',
              'On page 4, select an item to use it.', '', 'The right soft key pauses the game.', '',
              'From the pause menu you can resume,', 'change the options, read this help', 'or quit the level.',
              '', 'Quitting a level saves the game.', '', 'Continue from the main menu', 'to play on where you left.']),
    '|'.join(['Walk through the doors to reach the next area.', '', 'Open chests and take what lies about.',
              'A locked chest needs its key.', '', 'Talk to the people you meet:', 'walk up to them and press fire.',
              '', 'A dark place shows only what', 'your light reaches.', '', 'Some guards walk to and fro.',
              'If one comes too close, you fight.', '', 'Experience raises your level.', 'Each level gives a stat point.',
              '', 'Relics you find show in the Relics', 'menu with their story.']),
    '|'.join(['Press the arrows to attack or dodge.', '', 'Up, right and down are three blows.',
              'Left steps back from a blow.', '', 'A blow struck in the last moment', 'of another chains them.',
              '', 'Each blow you take fills', 'your rage gauge.', '', 'When your rage is full, type the keys',
              'shown to use a move you have learned.', '', 'Win to gain experience.', '',
              'Lose, and you may try again', 'from the last save or quit.']),
    'Adventure. A placeholder build with plain art.',
    'Overwrite the saved game?',
    'Quit the game?',
    'High scores',
    'Resume|Options|Help|Quit level',
    'Area|Hero|Keys|Restoratives|Artifacts',
    'Level|Exp|HP|Strength|Defense|Agility',
    'Raise one stat|Level|Strength|Defense|Agility',
    'Saved',
    'Exp +',
    'HP',
    'Time',
    'Bonus',
    'Strength',
    'Defense',
    'Agility',
    'Your health is full',
    'You found',
    'You lost. Try again?',
    'Paused',
    'Quit this level?',
    'Demo',
    'Game over',
    'Music?',
    'Loading',
    'Open the portal site?',
    'You',
]
SOFTKEY_TEXTS = ['', 'Select', 'Yes', 'No', 'Exit', 'Menu', 'Pause', 'Back', 'Skip', 'OK', 'Change', 'Save']
DIALOGS = {
    T_WELCOME: ['0#Welcome. Look around this room.', '1#Fetch the key and open the old chest.'],
    T_LEVER: ['0#The lever clicks into place.'],
    T_FIGHT: ['2#Show me what you can do!'],
    T_TRAINER: ['3#Let me teach you to fight.'],
    T_GUARD: ['2#You beat the guard. He dropped an apple.'],
    T_MAP: ['0#The map shows a hidden passage.'],
    T_EXIT: ['0#The way on is open.'],
}
TUTORIAL = [
    '3#Watch and learn.', '3#Press up to strike.', '3#Not quite. Press up.', '3#Good! Now press right.',
    '3#Press right.', '3#Good! Now press down.', '3#Press down.', '3#Good! Strike again while the first blow lands.',
    '3#Chain your blows.', '3#Now dodge my attack.', '3#Dodge with a well-timed key.', '3#Well done. You are ready.',
]
INFO_TEXTS = ['It is locked. You need a key.', 'The torch lights the room.']
RELIC_CARDS = ['Horn#A horn that calls for help.', 'Sword#A bright sword.', 'Shield#A shield of oak.',
               'Bow#A bow that never misses.', 'Cordial#Heals any wound.', 'Crown#The crown of the realm.']
AREA_WORDS = ['Great hall', 'Corridor', 'Old library', 'Garden path', 'Dark cellar', 'Courtyard', 'Stairs', 'Tower']


def texts(locale):
    slots = [['-'] for _ in range(TEXT_SLOTS)]
    slots[ITEMS] = ITEM_NAMES
    slots[UI] = list(UI_TEXTS)
    if locale == 'es':
        slots[UI][0] = 'Nuevo juego|Arcade|Reliquias|Mas juegos|Opciones|Ayuda|Acerca de|Salir'
        slots[UI][4] = 'Musica: si|Musica: no|Siguiente idioma'
        slots[UI][32] = 'Musica?'
    slots[INFO] = INFO_TEXTS
    for k, v in DIALOGS.items():
        slots[k] = v
    slots[T_TUTORIAL] = TUTORIAL
    for level in range(10):
        slots[AREA_NAMES + level] = ['%s %d' % (w, level + 1) for w in AREA_WORDS]
        slots[MESSAGES + level] = ['Chapter %d is over. The journey goes on to chapter %d.' % (level + 1, level + 2)]
    slots[RELICS] = RELIC_CARDS
    slots[END_FIRST] = ['The first hero has won the day. The land is at peace for now, and a second hero waits.']
    slots[END_SECOND] = ['The second hero has won too. The arcade is open to play.']
    slots[SOFTKEYS] = SOFTKEY_TEXTS
    out = struct.pack('>h', TEXT_SLOTS)
    for s in slots:
        out += struct.pack('>h', len(s)) + b''.join(utf(t) for t in s)
    return out


LOCALES = ['en', 'es']


def lang(demo=False):
    out = struct.pack('>h', len(LOCALES)) + b''.join(utf(l) for l in LOCALES)
    # the portal address comes from the descriptor (game.jad), which points at this machine
    out += utf('portalURL') + utf('jad:Portal-URL')
    if demo:
        # the demo build's lang, which the tests bring for the demo job
        out += utf('demo') + utf('demoMsg__en') + utf('This is the demo. Get the full game!')
        out += utf('demoURL__en') + utf('jad:Portal-URL')
    return out


# ---------------------------------------------------------------------------------------------
# Files
# ---------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    sequences, index, parts, sprites = build_sprites()

    images = []
    for g in range(GROUPS):
        w, h, _, _, colour = LOOK[g]
        images.append(png(w, h, [colour]))
    grids = [encode_grid(*area_grid(*stage_level(s))) for s in range(AREAS)]
    blocks = [short_block(FIGHTER_ROWS), short_block([LEVEL_FIRST, LEVEL_COUNT]), short_block(PHASES),
              short_block(ARCADE), short_block(RELIC_RINGS)]

    rx = b''
    offsets = []
    for data in [struct.pack('>i', len(i)) + i for i in images] + grids + blocks:
        offsets.append(len(rx))
        rx += data
    offsets += [0] * TEXT_SLOTS

    dx = struct.pack('>i', 0) + cs(GROUPS)
    for starts in sequences:
        dx += cs(0) + cs(0) + cs(len(starts)) + b''.join(cs(s) for s in starts)
    dx += cs(len(index)) + b''.join(cs(p) for p in index)
    starts, refs = [], []
    for p in parts:
        starts.append(len(refs))
        refs += p
    dx += cs(len(starts)) + b''.join(cs(s) for s in starts[1:])
    dx += cs(len(refs)) + b''.join(cs(s) + cs(x + 64) + cs(y + 64) for s, x, y in refs)
    dx += cs(len(sprites)) + b''.join(cs(v) for sp in sprites for v in sp)
    dx += cs(len(CONDITION_ARGS)) + b''.join(cs(v) for v in CONDITION_ARGS)
    dx += cs(len(ACTION_ARGS)) + b''.join(cs(v) for v in ACTION_ARGS)
    dx += cs(GROUPS) + cs(AREAS) + cs(len(blocks)) + cs(TEXT_SLOTS)
    dx += b''.join(struct.pack('>i', o) for o in offsets)

    files = {
        'd.x': dx,
        'r.x': struct.pack('>i', 0) + rx,
        'a.x': b''.join(area_record(*stage_level(s)) for s in range(AREAS)),
        'c.x': bytes([2]) + struct.pack('>ii', HERO_RED, HERO_BLUE),
        'lang': lang(),
        'font': make_font(),
        'snd': make_snd(),
        'loading.png': png(112, 64, [0x303030]),
        'disney.png': png(120, 60, [0x2040A0]),
        'enorbus.png': png(120, 60, [0xA02040]),
        'splash.png': png(200, 120, [0x40A040]),
        'right_wrong.png': png(28, 12, [0x20C020, 0xC02020], lambda x, y: 0 if x < 14 else 1),
        'cur.png': png(6, 8, [0xF0F0F0]),
        'menuBgd.png': png(240, 80, [0x8C6A3C]),
        'fin_0.png': png(120, 40, [0xC0A040]),
        'fin_1.png': png(120, 40, [0x4060C0]),
        'demo.png': png(40, 16, [0xE02020]),
    }
    for locale in LOCALES:
        files['text__%s.txt' % locale] = texts(locale)
        files['sp__%s' % locale] = png(120, 20, [0xF0F0F0])
        picture = png(100, 24, [0x305090 if locale == 'en' else 0x903050])
        files['lp__%s' % locale] = struct.pack('>h', len(picture)) + picture
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    demo = os.path.join(OUT, '..', '..', 'test', 'resources', 'demo')
    os.makedirs(demo, exist_ok=True)
    with open(os.path.join(demo, 'lang'), 'wb') as f:
        f.write(lang(demo=True))


if __name__ == '__main__':
    main()
