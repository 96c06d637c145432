/**
 * Maps a state object to a pair of integers, code and subCode, which resolve writes into public
 * fields for the caller to read afterwards. The constructor fills a seven-slot prototype array
 * whose positions serve as type indexes. findTypeIndex matches a state's exact runtime class
 * against those slots, and resolve either takes an index from the caller or asks findTypeIndex for
 * one. resolve then casts the state to the class for that index and walks nested switches over two
 * or three of its integer fields to pick the pair. Input that matches no case writes nothing, so
 * callers see whatever an earlier call or construction left in the fields.
 */
public final class CodeMapper {

    /**
     * First half of the result of resolve. It starts at 0, and resolve assigns it only inside a
     * matching case, so a lookup that matches nothing leaves the value from the previous
     * successful call.
     */
    public int        code;
    /**
     * Second half of the result, always written in the same case as code, so the two fields form a
     * consistent pair after any matching call. Within one code it tells entries apart: Hero kind 0
     * with facing 0 or 1 both give code 14 and differ only here, with 0 and 1.
     */
    public int        subCode;

    /**
     * Prototype instances indexed by type number. The array is private and filled only by the
     * constructor, so findTypeIndex can read every slot without a null check.
     */
    private Object[]  prototypes;

    /**
     * Constructing a mapper calls the no-argument constructor of each of the seven state classes
     * once, and all of those calls must succeed for a CodeMapper to exist.
     */
    public CodeMapper() {
        // The array length of 7 must match the loop bound in findTypeIndex and the case labels
        // 0 to 6 in resolve. Growing one without the others leaves new slots unreachable or out of
        // bounds.
        prototypes = new Object[7];
        // The instances here are only compared by runtime class in findTypeIndex. None of their
        // fields or methods is read by this class.
        prototypes[0] = new Hero();
        // Each slot's position is both the index findTypeIndex returns for that class and the case
        // label resolve handles it under. Swapping two of these assignments sends states into the
        // other class's branch, where the cast throws ClassCastException.
        prototypes[1] = new Pair();
        prototypes[2] = new Stats();
        prototypes[3] = new DelayedAction();
        prototypes[4] = new OneShot();
        prototypes[5] = new OptionItem();
        prototypes[6] = new Mover();
    }


    /**
     * Returns the slot whose prototype has the same runtime class as state, which is also the case
     * label resolve uses, or -1. Comparing Class objects with == needs an exact match, so an
     * instance of a subclass of Hero is not found and yields -1. A null state throws
     * NullPointerException at the getClass call.
     */
    public final int findTypeIndex(Object state) {
        // The bound 7 is the prototypes array length. Only the first matching slot is returned, so
        // a repeated class in the array would hide the later slot.
        for (int i = 0; i < 7; i++) {
            if (prototypes[i].getClass() == state.getClass()) {
                return i;
            }
        }
        // Reached when no slot matches. resolve passes this value straight into its switch, where
        // -1 hits the default case and leaves code and subCode untouched.
        return -1;
    }


    /**
     * Picks the state's branch by index, then sets code and subCode from the state's fields and
     * returns nothing, so callers read the two public fields afterwards. A non-negative typeIndex
     * is not checked against the state's class: passing 1 with a Hero throws ClassCastException at
     * the cast, and passing 7 or more matches no case and changes nothing.
     */
    public final void resolve(int typeIndex, Object state) {
        // allow explicit override; otherwise find by type
        int idx = (typeIndex >= 0) ? typeIndex : findTypeIndex(state);

        // idx is -1 here when findTypeIndex found nothing, or it is any caller value of 7 or more,
        // and both reach the final default. For example, resolve(-1, new Stats()) looks up slot 2
        // and enters case 2.
        switch (idx) {
        case 0: { // Hero
            // A null state with an explicit index passes this cast, because casting null always
            // succeeds, and then throws NullPointerException when the next line reads its field.
            Hero s = (Hero) state;
            // Two-level lookup on kind, then facing. Only kind 0 or 1 with facing 0 to 3 produces
            // output; any other value breaks out with the fields unchanged.
            switch (s.kind) {
            case 0:
                // Facing 0 and 1 share code 14 and differ in subCode. Facing 2 gives 16 and facing
                // 3 gives 15, so the code does not rise with facing. Example: kind 0 with facing 3
                // gives code 15, subCode 0.
                switch (s.facing) {
                case 0: code = 14; subCode = 0; break;
                case 1: code = 14; subCode = 1; break;
                case 2: code = 16; subCode = 0; break;
                case 3: code = 15; subCode = 0; break;
                default: break;
                }
                break;
            case 1:
                // Same shape as kind 0 with every code three lower: facing 0 and 1 give 11 with
                // subCode 0 and 1, facing 2 gives 13, and facing 3 gives 12.
                switch (s.facing) {
                case 0: code = 11; subCode = 0; break;
                case 1: code = 11; subCode = 1; break;
                case 2: code = 13; subCode = 0; break;
                case 3: code = 12; subCode = 0; break;
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        case 1: { // Pair
            // Pair uses first as the outer key and handles only 0 to 3, 10 and 11. First 4 to 9,
            // and any other value, fall to the default and write nothing.
            Pair s = (Pair) state;
            switch (s.first) {
            case 0:
                switch (s.second) {
                // Second 0 to 5 give code 41 with subCode equal to second, so second 4 gives 41/4.
                // The next entry for code 41, subCode 6, comes from second 28 further down.
                case 0:  code = 41; subCode = 0; break;
                case 1:  code = 41; subCode = 1; break;
                case 2:  code = 41; subCode = 2; break;
                case 3:  code = 41; subCode = 3; break;
                case 4:  code = 41; subCode = 4; break;
                case 5:  code = 41; subCode = 5; break;
                // Second 6 to 22 give code 42 with subCode equal to second minus 6, so second 10
                // gives 42/4 and second 22 gives 42/16.
                case 6:  code = 42; subCode = 0; break;
                case 7:  code = 42; subCode = 1; break;
                case 8:  code = 42; subCode = 2; break;
                case 9:  code = 42; subCode = 3; break;
                case 10: code = 42; subCode = 4; break;
                case 11: code = 42; subCode = 5; break;
                case 12: code = 42; subCode = 6; break;
                case 13: code = 42; subCode = 7; break;
                case 14: code = 42; subCode = 8; break;
                case 15: code = 42; subCode = 9; break;
                case 16: code = 42; subCode = 10; break;
                case 17: code = 42; subCode = 11; break;
                case 18: code = 42; subCode = 12; break;
                case 19: code = 42; subCode = 13; break;
                case 20: code = 42; subCode = 14; break;
                case 21: code = 42; subCode = 15; break;
                case 22: code = 42; subCode = 16; break;
                // From second 23 on, the codes stop following second. Seconds 23 to 27 give code
                // 43 with subCodes 8, 11, 20, 21 and 22. Together with the first-11 rows and Stats
                // strength 5 agility 32 to 36, code 43 receives every subCode from 0 to 43 exactly
                // once in this method.
                case 23: code = 43; subCode = 8; break;
                case 24: code = 43; subCode = 11; break;
                case 25: code = 43; subCode = 20; break;
                case 26: code = 43; subCode = 21; break;
                case 27: code = 43; subCode = 22; break;
                case 28: code = 41; subCode = 6; break;
                // Second 29 and 30 give code 99 with subCode 0 and 1. DelayedAction strength 2
                // agility 2 supplies code 99 with subCodes 2 to 4.
                case 29: code = 99; subCode = 0; break;
                case 30: code = 99; subCode = 1; break;
                case 31: code = 43; subCode = 5; break;
                default: break;
                }
                break;
            case 1:
                switch (s.second) {
                // Second 0 to 21 give code 44 with subCode equal to second, so second 15 gives
                // 44/15.
                case 0:  code = 44; subCode = 0; break;
                case 1:  code = 44; subCode = 1; break;
                case 2:  code = 44; subCode = 2; break;
                case 3:  code = 44; subCode = 3; break;
                case 4:  code = 44; subCode = 4; break;
                case 5:  code = 44; subCode = 5; break;
                case 6:  code = 44; subCode = 6; break;
                case 7:  code = 44; subCode = 7; break;
                case 8:  code = 44; subCode = 8; break;
                case 9:  code = 44; subCode = 9; break;
                case 10: code = 44; subCode = 10; break;
                case 11: code = 44; subCode = 11; break;
                case 12: code = 44; subCode = 12; break;
                case 13: code = 44; subCode = 13; break;
                case 14: code = 44; subCode = 14; break;
                case 15: code = 44; subCode = 15; break;
                case 16: code = 44; subCode = 16; break;
                case 17: code = 44; subCode = 17; break;
                case 18: code = 44; subCode = 18; break;
                case 19: code = 44; subCode = 19; break;
                case 20: code = 44; subCode = 20; break;
                case 21: code = 44; subCode = 21; break;
                // From second 22 on, the subCode is second plus 2, so 22 gives 44/24 and 27 gives
                // 44/29. Code 44 gets subCodes 22 and 23 from first 11 with second 0 and 1.
                case 22: code = 44; subCode = 24; break;
                case 23: code = 44; subCode = 25; break;
                case 24: code = 44; subCode = 26; break;
                case 25: code = 44; subCode = 27; break;
                case 26: code = 44; subCode = 28; break;
                case 27: code = 44; subCode = 29; break;
                default: break;
                }
                break;
            case 2:
                switch (s.second) {
                // Second 0 to 15 give code 45 with subCode equal to second.
                case 0:  code = 45; subCode = 0; break;
                case 1:  code = 45; subCode = 1; break;
                case 2:  code = 45; subCode = 2; break;
                case 3:  code = 45; subCode = 3; break;
                case 4:  code = 45; subCode = 4; break;
                case 5:  code = 45; subCode = 5; break;
                case 6:  code = 45; subCode = 6; break;
                case 7:  code = 45; subCode = 7; break;
                case 8:  code = 45; subCode = 8; break;
                case 9:  code = 45; subCode = 9; break;
                case 10: code = 45; subCode = 10; break;
                case 11: code = 45; subCode = 11; break;
                case 12: code = 45; subCode = 12; break;
                case 13: code = 45; subCode = 13; break;
                case 14: code = 45; subCode = 14; break;
                case 15: code = 45; subCode = 15; break;
                // Second 17 and 18 are crossed: 16 gives 46/0, 17 gives 46/2 and 18 gives 46/1.
                case 16: code = 46; subCode = 0; break;
                case 17: code = 46; subCode = 2; break;
                case 18: code = 46; subCode = 1; break;
                // Second 19 to 35 give code 48 with subCode equal to second minus 19, so second 27
                // gives 48/8.
                case 19: code = 48; subCode = 0; break;
                case 20: code = 48; subCode = 1; break;
                case 21: code = 48; subCode = 2; break;
                case 22: code = 48; subCode = 3; break;
                case 23: code = 48; subCode = 4; break;
                case 24: code = 48; subCode = 5; break;
                case 25: code = 48; subCode = 6; break;
                case 26: code = 48; subCode = 7; break;
                case 27: code = 48; subCode = 8; break;
                case 28: code = 48; subCode = 9; break;
                case 29: code = 48; subCode = 10; break;
                case 30: code = 48; subCode = 11; break;
                case 31: code = 48; subCode = 12; break;
                case 32: code = 48; subCode = 13; break;
                case 33: code = 48; subCode = 14; break;
                case 34: code = 48; subCode = 15; break;
                case 35: code = 48; subCode = 16; break;
                // The last three rows leave the code 48 run: 36 gives 63/6, and 37 and 38 give
                // 54/20 and 54/21.
                case 36: code = 63; subCode = 6; break;
                case 37: code = 54; subCode = 20; break;
                case 38: code = 54; subCode = 21; break;
                default: break;
                }
                break;
            case 3:
                switch (s.second) {
                // Second 0 to 27 give code 47 with subCode equal to second. Only 28 and 29 differ,
                // giving code 49 with subCodes 30 and 31.
                case 0:  code = 47; subCode = 0; break;
                case 1:  code = 47; subCode = 1; break;
                case 2:  code = 47; subCode = 2; break;
                case 3:  code = 47; subCode = 3; break;
                case 4:  code = 47; subCode = 4; break;
                case 5:  code = 47; subCode = 5; break;
                case 6:  code = 47; subCode = 6; break;
                case 7:  code = 47; subCode = 7; break;
                case 8:  code = 47; subCode = 8; break;
                case 9:  code = 47; subCode = 9; break;
                case 10: code = 47; subCode = 10; break;
                case 11: code = 47; subCode = 11; break;
                case 12: code = 47; subCode = 12; break;
                case 13: code = 47; subCode = 13; break;
                case 14: code = 47; subCode = 14; break;
                case 15: code = 47; subCode = 15; break;
                case 16: code = 47; subCode = 16; break;
                case 17: code = 47; subCode = 17; break;
                case 18: code = 47; subCode = 18; break;
                case 19: code = 47; subCode = 19; break;
                case 20: code = 47; subCode = 20; break;
                case 21: code = 47; subCode = 21; break;
                case 22: code = 47; subCode = 22; break;
                case 23: code = 47; subCode = 23; break;
                case 24: code = 47; subCode = 24; break;
                case 25: code = 47; subCode = 25; break;
                case 26: code = 47; subCode = 26; break;
                case 27: code = 47; subCode = 27; break;
                case 28: code = 49; subCode = 30; break;
                case 29: code = 49; subCode = 31; break;
                default: break;
                }
                break;
            case 10:
                switch (s.second) {
                // For first 10, second 0 to 5 give code 51 with subCode equal to second.
                case 0:  code = 51; subCode = 0; break;
                case 1:  code = 51; subCode = 1; break;
                case 2:  code = 51; subCode = 2; break;
                case 3:  code = 51; subCode = 3; break;
                case 4:  code = 51; subCode = 4; break;
                case 5:  code = 51; subCode = 5; break;
                // Second 6 to 14 give code 51 with subCode equal to second plus 10, so 6 gives
                // 51/16 and 14 gives 51/24. Code 51 gets subCodes 6 to 15 from Stats strength 4
                // agility 13 to 22.
                case 6:  code = 51; subCode = 16; break;
                case 7:  code = 51; subCode = 17; break;
                case 8:  code = 51; subCode = 18; break;
                case 9:  code = 51; subCode = 19; break;
                case 10: code = 51; subCode = 20; break;
                case 11: code = 51; subCode = 21; break;
                case 12: code = 51; subCode = 22; break;
                case 13: code = 51; subCode = 23; break;
                case 14: code = 51; subCode = 24; break;
                // There is no case 15, so second 15 falls to the default and leaves both fields
                // unchanged. Second 16 to 21 give code 49 with subCode equal to second minus 12,
                // so 18 gives 49/6.
                case 16: code = 49; subCode = 4; break;
                case 17: code = 49; subCode = 5; break;
                case 18: code = 49; subCode = 6; break;
                case 19: code = 49; subCode = 7; break;
                case 20: code = 49; subCode = 8; break;
                case 21: code = 49; subCode = 9; break;
                // Second 22 to 25 give code 49 with subCode equal to second minus 5, which is 17
                // to 20. Second 26 to 33 use second minus 4, which is 22 to 29. That skips 49/21,
                // which comes from Stats strength 2 agility 11.
                case 22: code = 49; subCode = 17; break;
                case 23: code = 49; subCode = 18; break;
                case 24: code = 49; subCode = 19; break;
                case 25: code = 49; subCode = 20; break;
                case 26: code = 49; subCode = 22; break;
                case 27: code = 49; subCode = 23; break;
                case 28: code = 49; subCode = 24; break;
                case 29: code = 49; subCode = 25; break;
                case 30: code = 49; subCode = 26; break;
                case 31: code = 49; subCode = 27; break;
                case 32: code = 49; subCode = 28; break;
                case 33: code = 49; subCode = 29; break;
                // Second 34 and 35 give 49/44 and 49/45. Across this method code 49 receives every
                // subCode from 0 to 45 exactly once, drawn from Pair first 3 and 10 and Stats
                // strength 2 and 5.
                case 34: code = 49; subCode = 44; break;
                case 35: code = 49; subCode = 45; break;
                default: break;
                }
                break;
            case 11:
                switch (s.second) {
                // First 11 mixes codes. Second 0 and 1 give 44/22 and 44/23, and most later rows
                // give code 43 in shifted runs.
                case 0:  code = 44; subCode = 22; break;
                case 1:  code = 44; subCode = 23; break;
                // Second 2 to 6 give code 43 with subCode equal to second minus 2. Seconds 7 and 8
                // use second minus 1, and 9 and 10 keep subCode equal to second. That leaves 43/5
                // and 43/8 to first 0.
                case 2:  code = 43; subCode = 0; break;
                case 3:  code = 43; subCode = 1; break;
                case 4:  code = 43; subCode = 2; break;
                case 5:  code = 43; subCode = 3; break;
                case 6:  code = 43; subCode = 4; break;
                case 7:  code = 43; subCode = 6; break;
                case 8:  code = 43; subCode = 7; break;
                case 9:  code = 43; subCode = 9; break;
                case 10: code = 43; subCode = 10; break;
                // Second 11 to 14 jump to code 43 with subCodes 35 to 38, which is second plus 24.
                // Second 15 to 18 give 43/16 to 43/19, which is second plus 1.
                case 11: code = 43; subCode = 35; break;
                case 12: code = 43; subCode = 36; break;
                case 13: code = 43; subCode = 37; break;
                case 14: code = 43; subCode = 38; break;
                case 15: code = 43; subCode = 16; break;
                case 16: code = 43; subCode = 17; break;
                case 17: code = 43; subCode = 18; break;
                case 18: code = 43; subCode = 19; break;
                // Second 19, 20 and 21 leave code 43 for code 54, with subCodes 19, 22 and 24.
                case 19: code = 54; subCode = 19; break;
                case 20: code = 54; subCode = 22; break;
                case 21: code = 54; subCode = 24; break;
                // Second 22 to 33 return to code 43 with subCode equal to second plus 1, so 22
                // gives 43/23 and 33 gives 43/34.
                case 22: code = 43; subCode = 23; break;
                case 23: code = 43; subCode = 24; break;
                case 24: code = 43; subCode = 25; break;
                case 25: code = 43; subCode = 26; break;
                case 26: code = 43; subCode = 27; break;
                case 27: code = 43; subCode = 28; break;
                case 28: code = 43; subCode = 29; break;
                case 29: code = 43; subCode = 30; break;
                case 30: code = 43; subCode = 31; break;
                case 31: code = 43; subCode = 32; break;
                case 32: code = 43; subCode = 33; break;
                case 33: code = 43; subCode = 34; break;
                // Second 34 to 37 give 43/12 to 43/15, which is second minus 22.
                case 34: code = 43; subCode = 12; break;
                case 35: code = 43; subCode = 13; break;
                case 36: code = 43; subCode = 14; break;
                case 37: code = 43; subCode = 15; break;
                default: break;
                }
                break;
            // First values 4 to 9 also reach this default, and no pair is written for them.
            default: break;
            }
            break;
        }

        case 2: { // Stats
            Stats s = (Stats) state;
            // Stats switches on strength, then agility, and handles strength 0 to 5.
            switch (s.strength) {
            case 0:
                switch (s.agility) {
                // For strength 0, agility 0 to 19 give code 56 with subCode equal to agility, and
                // agility 20 gives 56/26.
                case 0: code = 56; subCode = 0; break;
                case 1: code = 56; subCode = 1; break;
                case 2: code = 56; subCode = 2; break;
                case 3: code = 56; subCode = 3; break;
                case 4: code = 56; subCode = 4; break;
                case 5: code = 56; subCode = 5; break;
                case 6: code = 56; subCode = 6; break;
                case 7: code = 56; subCode = 7; break;
                case 8: code = 56; subCode = 8; break;
                case 9: code = 56; subCode = 9; break;
                case 10: code = 56; subCode = 10; break;
                case 11: code = 56; subCode = 11; break;
                case 12: code = 56; subCode = 12; break;
                case 13: code = 56; subCode = 13; break;
                case 14: code = 56; subCode = 14; break;
                case 15: code = 56; subCode = 15; break;
                case 16: code = 56; subCode = 16; break;
                case 17: code = 56; subCode = 17; break;
                case 18: code = 56; subCode = 18; break;
                case 19: code = 56; subCode = 19; break;
                case 20: code = 56; subCode = 26; break;
                // Agility 21 to 32 step through codes 57, 58 and 59, and the subCode restarts at 0
                // for each: 21 gives 57/0, 23 gives 58/0, 26 gives 59/0 and 32 gives 59/6.
                case 21: code = 57; subCode = 0; break;
                case 22: code = 57; subCode = 1; break;
                case 23: code = 58; subCode = 0; break;
                case 24: code = 58; subCode = 1; break;
                case 25: code = 58; subCode = 2; break;
                case 26: code = 59; subCode = 0; break;
                case 27: code = 59; subCode = 1; break;
                case 28: code = 59; subCode = 2; break;
                case 29: code = 59; subCode = 3; break;
                case 30: code = 59; subCode = 4; break;
                case 31: code = 59; subCode = 5; break;
                case 32: code = 59; subCode = 6; break;
                default: break;
                }
                break;
            case 1:
                switch (s.agility) {
                // Strength 1 yields codes between 68 and 83 with small subCodes. Agility 15 to 29
                // repeat the groups of agility 0 to 14 in the same order, with each code one
                // higher. For example, agility 1 gives 72/0 and agility 16 gives 73/0, while
                // agility 6 gives 76/0 and 21 gives 77/0.
                case 0: code = 68; subCode = 0; break;
                case 1: code = 72; subCode = 0; break;
                case 2: code = 72; subCode = 1; break;
                case 3: code = 72; subCode = 2; break;
                case 4: code = 70; subCode = 0; break;
                case 5: code = 70; subCode = 1; break;
                case 6: code = 76; subCode = 0; break;
                case 7: code = 76; subCode = 1; break;
                case 8: code = 76; subCode = 2; break;
                case 9: code = 76; subCode = 3; break;
                case 10: code = 76; subCode = 4; break;
                case 11: code = 76; subCode = 5; break;
                case 12: code = 76; subCode = 6; break;
                case 13: code = 78; subCode = 0; break;
                case 14: code = 80; subCode = 0; break;
                case 15: code = 69; subCode = 0; break;
                case 16: code = 73; subCode = 0; break;
                case 17: code = 73; subCode = 1; break;
                case 18: code = 73; subCode = 2; break;
                case 19: code = 71; subCode = 0; break;
                case 20: code = 71; subCode = 1; break;
                case 21: code = 77; subCode = 0; break;
                case 22: code = 77; subCode = 1; break;
                case 23: code = 77; subCode = 2; break;
                case 24: code = 77; subCode = 3; break;
                case 25: code = 77; subCode = 4; break;
                case 26: code = 77; subCode = 5; break;
                case 27: code = 77; subCode = 6; break;
                case 28: code = 79; subCode = 0; break;
                case 29: code = 81; subCode = 0; break;
                // Agility 30 to 36 finish strength 1 with 82 and 83, then code 74 with subCodes 0
                // to 2 and code 75 with subCodes 0 and 1.
                case 30: code = 82; subCode = 0; break;
                case 31: code = 83; subCode = 0; break;
                case 32: code = 74; subCode = 0; break;
                case 33: code = 74; subCode = 1; break;
                case 34: code = 74; subCode = 2; break;
                case 35: code = 75; subCode = 0; break;
                case 36: code = 75; subCode = 1; break;
                default: break;
                }
                break;
            case 2:
                switch (s.agility) {
                // For strength 2, agility 0 to 3 give 49/0 to 49/3, and agility 4 to 10 give 49/10
                // to 49/16, which is agility plus 6.
                case 0: code = 49; subCode = 0; break;
                case 1: code = 49; subCode = 1; break;
                case 2: code = 49; subCode = 2; break;
                case 3: code = 49; subCode = 3; break;
                case 4: code = 49; subCode = 10; break;
                case 5: code = 49; subCode = 11; break;
                case 6: code = 49; subCode = 12; break;
                case 7: code = 49; subCode = 13; break;
                case 8: code = 49; subCode = 14; break;
                case 9: code = 49; subCode = 15; break;
                case 10: code = 49; subCode = 16; break;
                // Agility 11 gives 49/21. There is no case 12, so agility 12 leaves the fields
                // unchanged. Agility 13 to 16 give 49/32 to 49/35, which is agility plus 19.
                case 11: code = 49; subCode = 21; break;
                case 13: code = 49; subCode = 32; break;
                case 14: code = 49; subCode = 33; break;
                case 15: code = 49; subCode = 34; break;
                case 16: code = 49; subCode = 35; break;
                // Agility 17 to 19 give 54/16 to 54/18 and agility 20 gives 54/23. Agility 21 to
                // 33 give 54/25 to 54/37, which is agility plus 4.
                case 17: code = 54; subCode = 16; break;
                case 18: code = 54; subCode = 17; break;
                case 19: code = 54; subCode = 18; break;
                case 20: code = 54; subCode = 23; break;
                case 21: code = 54; subCode = 25; break;
                case 22: code = 54; subCode = 26; break;
                case 23: code = 54; subCode = 27; break;
                case 24: code = 54; subCode = 28; break;
                case 25: code = 54; subCode = 29; break;
                case 26: code = 54; subCode = 30; break;
                case 27: code = 54; subCode = 31; break;
                case 28: code = 54; subCode = 32; break;
                case 29: code = 54; subCode = 33; break;
                case 30: code = 54; subCode = 34; break;
                case 31: code = 54; subCode = 35; break;
                case 32: code = 54; subCode = 36; break;
                case 33: code = 54; subCode = 37; break;
                // Agility 34 to 36 return to low subCodes of code 54: 54/7, 54/8 and 54/9.
                case 34: code = 54; subCode = 7; break;
                case 35: code = 54; subCode = 8; break;
                case 36: code = 54; subCode = 9; break;
                default: break;
                }
                break;
            case 3:
                switch (s.agility) {
                // For strength 3, agility 0 to 30 give code 50 with subCode equal to agility.
                // Strength 4 agility 0 to 12 continue the same code with subCodes 31 to 43.
                case 0: code = 50; subCode = 0; break;
                case 1: code = 50; subCode = 1; break;
                case 2: code = 50; subCode = 2; break;
                case 3: code = 50; subCode = 3; break;
                case 4: code = 50; subCode = 4; break;
                case 5: code = 50; subCode = 5; break;
                case 6: code = 50; subCode = 6; break;
                case 7: code = 50; subCode = 7; break;
                case 8: code = 50; subCode = 8; break;
                case 9: code = 50; subCode = 9; break;
                case 10: code = 50; subCode = 10; break;
                case 11: code = 50; subCode = 11; break;
                case 12: code = 50; subCode = 12; break;
                case 13: code = 50; subCode = 13; break;
                case 14: code = 50; subCode = 14; break;
                case 15: code = 50; subCode = 15; break;
                case 16: code = 50; subCode = 16; break;
                case 17: code = 50; subCode = 17; break;
                case 18: code = 50; subCode = 18; break;
                case 19: code = 50; subCode = 19; break;
                case 20: code = 50; subCode = 20; break;
                case 21: code = 50; subCode = 21; break;
                case 22: code = 50; subCode = 22; break;
                case 23: code = 50; subCode = 23; break;
                case 24: code = 50; subCode = 24; break;
                case 25: code = 50; subCode = 25; break;
                case 26: code = 50; subCode = 26; break;
                case 27: code = 50; subCode = 27; break;
                case 28: code = 50; subCode = 28; break;
                case 29: code = 50; subCode = 29; break;
                case 30: code = 50; subCode = 30; break;
                // Agility 31 to 33 give 54/10 to 54/12, which is agility minus 21. Agility 34 to
                // 36 give 64/0 to 64/2.
                case 31: code = 54; subCode = 10; break;
                case 32: code = 54; subCode = 11; break;
                case 33: code = 54; subCode = 12; break;
                case 34: code = 64; subCode = 0; break;
                case 35: code = 64; subCode = 1; break;
                case 36: code = 64; subCode = 2; break;
                default: break;
                }
                break;
            case 4:
                switch (s.agility) {
                // For strength 4, agility 0 to 12 give code 50 with subCode equal to agility plus
                // 31, so agility 5 gives 50/36.
                case 0: code = 50; subCode = 31; break;
                case 1: code = 50; subCode = 32; break;
                case 2: code = 50; subCode = 33; break;
                case 3: code = 50; subCode = 34; break;
                case 4: code = 50; subCode = 35; break;
                case 5: code = 50; subCode = 36; break;
                case 6: code = 50; subCode = 37; break;
                case 7: code = 50; subCode = 38; break;
                case 8: code = 50; subCode = 39; break;
                case 9: code = 50; subCode = 40; break;
                case 10: code = 50; subCode = 41; break;
                case 11: code = 50; subCode = 42; break;
                case 12: code = 50; subCode = 43; break;
                // Agility 13 to 22 give code 51 with subCode equal to agility minus 7. This fills
                // 51/6 to 51/15 between the two runs of Pair first 10.
                case 13: code = 51; subCode = 6; break;
                case 14: code = 51; subCode = 7; break;
                case 15: code = 51; subCode = 8; break;
                case 16: code = 51; subCode = 9; break;
                case 17: code = 51; subCode = 10; break;
                case 18: code = 51; subCode = 11; break;
                case 19: code = 51; subCode = 12; break;
                case 20: code = 51; subCode = 13; break;
                case 21: code = 51; subCode = 14; break;
                case 22: code = 51; subCode = 15; break;
                // Agility 23 gives 52/2. Pairs 52/0 and 52/1 come from DelayedAction strength 0
                // agility 0.
                case 23: code = 52; subCode = 2; break;
                // Agility 24 to 28 give 53/0 to 53/4, which is agility minus 24. Agility 29 to 35
                // give 54/0 to 54/6, which is agility minus 29, and agility 36 gives 63/0.
                case 24: code = 53; subCode = 0; break;
                case 25: code = 53; subCode = 1; break;
                case 26: code = 53; subCode = 2; break;
                case 27: code = 53; subCode = 3; break;
                case 28: code = 53; subCode = 4; break;
                case 29: code = 54; subCode = 0; break;
                case 30: code = 54; subCode = 1; break;
                case 31: code = 54; subCode = 2; break;
                case 32: code = 54; subCode = 3; break;
                case 33: code = 54; subCode = 4; break;
                case 34: code = 54; subCode = 5; break;
                case 35: code = 54; subCode = 6; break;
                case 36: code = 63; subCode = 0; break;
                default: break;
                }
                break;
            case 5:
                switch (s.agility) {
                // For strength 5, the code changes every few rows: agility 0 to 4 give 53/9 to
                // 53/13, and 5 and 6 give 54/38 and 54/39.
                case 0: code = 53; subCode = 9; break;
                case 1: code = 53; subCode = 10; break;
                case 2: code = 53; subCode = 11; break;
                case 3: code = 53; subCode = 12; break;
                case 4: code = 53; subCode = 13; break;
                case 5: code = 54; subCode = 38; break;
                case 6: code = 54; subCode = 39; break;
                case 7: code = 64; subCode = 3; break;
                case 8: code = 64; subCode = 4; break;
                // Agility 9 and 10 give 61/2 and 61/3. Pairs 61/0 and 61/1 come later, from
                // agility 13 and 14.
                case 9: code = 61; subCode = 2; break;
                case 10: code = 61; subCode = 3; break;
                case 11: code = 53; subCode = 14; break;
                case 12: code = 75; subCode = 2; break;
                case 13: code = 61; subCode = 0; break;
                case 14: code = 61; subCode = 1; break;
                case 15: code = 63; subCode = 1; break;
                case 16: code = 63; subCode = 2; break;
                case 17: code = 63; subCode = 3; break;
                case 18: code = 63; subCode = 4; break;
                case 19: code = 63; subCode = 5; break;
                // Agility 20 gives 56/27, and agility 21 to 23 give 54/13 to 54/15.
                case 20: code = 56; subCode = 27; break;
                case 21: code = 54; subCode = 13; break;
                case 22: code = 54; subCode = 14; break;
                case 23: code = 54; subCode = 15; break;
                // Agility 24 to 31 give 49/36 to 49/43, which is agility plus 12. Agility 32 to 36
                // give 43/39 to 43/43, which is agility plus 7.
                case 24: code = 49; subCode = 36; break;
                case 25: code = 49; subCode = 37; break;
                case 26: code = 49; subCode = 38; break;
                case 27: code = 49; subCode = 39; break;
                case 28: code = 49; subCode = 40; break;
                case 29: code = 49; subCode = 41; break;
                case 30: code = 49; subCode = 42; break;
                case 31: code = 49; subCode = 43; break;
                case 32: code = 43; subCode = 39; break;
                case 33: code = 43; subCode = 40; break;
                case 34: code = 43; subCode = 41; break;
                case 35: code = 43; subCode = 42; break;
                case 36: code = 43; subCode = 43; break;
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        case 3: { // DelayedAction
            DelayedAction s = (DelayedAction) state;
            // DelayedAction adds a third key, delay, under strength and agility, and handles
            // strength 0 to 6. Strengths 5 and 6, and strength 0 with agility 1, never read delay.
            switch (s.strength) {
            case 0:
                switch (s.agility) {
                // Example: strength 0, agility 0, delay 1 gives 52/1, while delay 2 matches
                // nothing and leaves the fields unchanged.
                case 0:
                    switch (s.delay) {
                    case 0: code = 52; subCode = 0; break;
                    case 1: code = 52; subCode = 1; break;
                    default: break;
                    }
                    break;
                // Agility 1 gives 67/0 whatever the delay value.
                case 1: code = 67; subCode = 0; break;
                case 2:
                    switch (s.delay) {
                    case 0: code = 62; subCode = 3; break;
                    case 1: code = 62; subCode = 4; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            case 1:
                switch (s.agility) {
                case 0:
                    // Delay 1 gives 62/2 under both agility 0 and agility 1, so two inputs share
                    // that pair. Delay 0 gives 62/0 and 62/1 respectively.
                    switch (s.delay) {
                    case 0: code = 62; subCode = 0; break;
                    case 1: code = 62; subCode = 2; break;
                    default: break;
                    }
                    break;
                case 1:
                    switch (s.delay) {
                    case 0: code = 62; subCode = 1; break;
                    case 1: code = 62; subCode = 2; break;
                    default: break;
                    }
                    break;
                case 2:
                    // Agility 2 reuses code 56. Delay 0 gives 56/3, the same pair as Stats
                    // strength 0 agility 3, and delays 1 to 3 give 56/20 to 56/22.
                    switch (s.delay) {
                    case 0: code = 56; subCode = 3; break;
                    case 1: code = 56; subCode = 20; break;
                    case 2: code = 56; subCode = 21; break;
                    case 3: code = 56; subCode = 22; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            case 2:
                switch (s.agility) {
                case 0:
                    switch (s.delay) {
                    // Delays 0 and 1 are crossed: 0 gives 53/6 and 1 gives 53/5. Delays 2 and 3
                    // give 53/7 and 53/8.
                    case 0: code = 53; subCode = 6; break;
                    case 1: code = 53; subCode = 5; break;
                    case 2: code = 53; subCode = 7; break;
                    case 3: code = 53; subCode = 8; break;
                    default: break;
                    }
                    break;
                case 1:
                    switch (s.delay) {
                    // Delay 0 gives 54/1, the same pair that Stats strength 4 agility 30 yields.
                    // Delays 1 and 2 give 54/40 and 54/41.
                    case 0: code = 54; subCode = 1; break;
                    case 1: code = 54; subCode = 40; break;
                    case 2: code = 54; subCode = 41; break;
                    default: break;
                    }
                    break;
                case 2:
                    switch (s.delay) {
                    // Delay 1 gives 99/4 and delay 2 gives 99/3, the reverse of delay order.
                    case 0: code = 99; subCode = 2; break;
                    case 1: code = 99; subCode = 4; break;
                    case 2: code = 99; subCode = 3; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            case 3:
                switch (s.agility) {
                case 0:
                    switch (s.delay) {
                    // Delays 0 and 1 give 53/0 and 53/1, and delay 2 gives 53/12. Stats strengths
                    // 4 and 5 also produce all three of these pairs.
                    case 0: code = 53; subCode = 0; break;
                    case 1: code = 53; subCode = 1; break;
                    case 2: code = 53; subCode = 12; break;
                    default: break;
                    }
                    break;
                case 1:
                    switch (s.delay) {
                    // Delay 0 gives 59/1, the same pair as Stats strength 0 agility 27. Delays 1
                    // and 2 extend code 59 with subCodes 7 and 8.
                    case 0: code = 59; subCode = 1; break;
                    case 1: code = 59; subCode = 7; break;
                    case 2: code = 59; subCode = 8; break;
                    default: break;
                    }
                    break;
                case 2:
                    switch (s.delay) {
                    case 0: code = 91; subCode = 0; break;
                    case 1: code = 91; subCode = 1; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            case 4:
                switch (s.agility) {
                case 0:
                    switch (s.delay) {
                    // Delay 0 gives 56/2, matching Stats strength 0 agility 2, and delays 1 to 3
                    // give 56/23 to 56/25.
                    case 0: code = 56; subCode = 2; break;
                    case 1: code = 56; subCode = 23; break;
                    case 2: code = 56; subCode = 24; break;
                    case 3: code = 56; subCode = 25; break;
                    default: break;
                    }
                    break;
                case 1:
                    switch (s.delay) {
                    // Agility 1 and 2 give codes 97 and 98 with subCode equal to delay. That
                    // covers delay 0 to 2 for code 97 and delay 0 to 1 for code 98.
                    case 0: code = 97; subCode = 0; break;
                    case 1: code = 97; subCode = 1; break;
                    case 2: code = 97; subCode = 2; break;
                    default: break;
                    }
                    break;
                case 2:
                    switch (s.delay) {
                    case 0: code = 98; subCode = 0; break;
                    case 1: code = 98; subCode = 1; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            case 5:
                switch (s.agility) {
                // Strengths 5 and 6 set subCode 0 and pick the code from agility alone. Strength 5
                // gives 100, 104 and 105 for agility 0 to 2.
                case 0: code = 100; subCode = 0; break;
                case 1: code = 104; subCode = 0; break;
                case 2: code = 105; subCode = 0; break;
                default: break;
                }
                break;
            case 6:
                switch (s.agility) {
                // Strength 6 counts down: agility 0, 1 and 2 give 103, 102 and 101.
                case 0: code = 103; subCode = 0; break;
                case 1: code = 102; subCode = 0; break;
                case 2: code = 101; subCode = 0; break;
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        case 4: { // OneShot
            OneShot s = (OneShot) state;
            // OneShot handles only strength 1, 38 and 54, and each needs agility 0. The subCode
            // then equals fired, for fired 0 or 1.
            switch (s.strength) {
            case 1:
                switch (s.agility) {
                case 0:
                    // Example: strength 1, agility 0, fired 1 gives 65/1. Agility 1 writes nothing
                    // under any strength.
                    switch (s.fired) {
                    case 0: code = 65; subCode = 0; break;
                    case 1: code = 65; subCode = 1; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            // Strength 38 gives code 66, again with subCode equal to fired.
            case 38:
                switch (s.agility) {
                case 0:
                    switch (s.fired) {
                    case 0: code = 66; subCode = 0; break;
                    case 1: code = 66; subCode = 1; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            // Strength 54 gives code 91 with subCodes 2 and 3. These follow 91/0 and 91/1, which
            // DelayedAction strength 3 agility 2 produces.
            case 54:
                switch (s.agility) {
                case 0:
                    switch (s.fired) {
                    case 0: code = 91; subCode = 2; break;
                    case 1: code = 91; subCode = 3; break;
                    default: break;
                    }
                    break;
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        case 5: { // OptionItem
            OptionItem s = (OptionItem) state;
            // OptionItem reads only agility and fired. Agility 0 with fired 0 or 1 gives 60/0 or
            // 60/1, and every other combination writes nothing.
            switch (s.agility) {
            case 0:
                switch (s.fired) {
                // The braces around these case bodies only add a block scope, and break still
                // exits the inner switch.
                case 0: { code = 60; subCode = 0; break; }
                case 1: { code = 60; subCode = 1; break; }
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        case 6: { // Mover
            Mover s = (Mover) state;
            // Mover handles strength 4 and strengths 5, 7, 8, 9 and 10. Strength 6 and every other
            // value reach the default.
            switch (s.strength) {
            // For strength 4, agility 0 and 1 give 88/0 and 88/1, agility 2 gives 89 and agility 3
            // gives 90.
            case 4:
                switch (s.agility) {
                case 0: code = 88; subCode = 0; break;
                case 1: code = 88; subCode = 1; break;
                case 2: code = 89; subCode = 0; break;
                case 3: code = 90; subCode = 0; break;
                default: break;
                }
                break;
            // These five labels fall through to one shared table, so strengths 5, 7, 8, 9 and 10
            // all map agility the same way. For example, strength 8 with agility 1 gives 84/1.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                switch (s.agility) {
                case 0: code = 84; subCode = 0; break;
                case 1: code = 84; subCode = 1; break;
                // Agility 2 gives 86 and agility 3 gives 85, so here the code does not rise with
                // agility, unlike in the strength 4 table.
                case 2: code = 86; subCode = 0; break;
                case 3: code = 85; subCode = 0; break;
                default: break;
                }
                break;
            default: break;
            }
            break;
        }

        // Reached for idx -1 and for any explicit index of 7 or more, and code and subCode keep
        // their earlier values.
        default: break;
        }
    }
}
