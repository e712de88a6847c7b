package com.jetbrains.dotCover;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All caches below are plain static arrays written without locking; two threads resolving the same
 * slot at once may both do the work, and the slot keeps whichever write lands last.
 */
public class DynamicLinker {
    /**
     * Indexed by slot: holds the decoded descriptor String set by initResolved, or a primitive
     * Class, until resolveClass, resolveField or resolveMethod replaces the String with the Class,
     * Field or Method it names.
     */
    private static final Object[] slots;
    /**
     * Second-stage text per slot, produced by resolveSlot from the String in slots; a non-null
     * entry makes resolveSlot return at once. Slots 4, 6, 10 and 38 get their text directly in
     * initResolved because they already hold primitive classes.
     */
    private static final String[] names;
    /**
     * Raw entries unpacked by the static initializer, one per index from 0 to 145; decodeString
     * reads them and does not write back.
     */
    private static final String[] encoded;
    /**
     * Cache for decodeString with the same indexing as encoded; null marks an entry not yet
     * decoded.
     */
    private static final String[] decoded;

    // Unpacks the length-prefixed string table, first from one packed string, then from a second one.
    static {
        // Room for 146 entries, the same size as the other three tables, so the packed data must
        // hold at most that many chunks or count runs past the end of the array.
        String[] strings = new String[146];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk of the first packed string; within a packed string every later
        // chunk length is read from the character directly before that chunk.
        char chunkLength = 58;
        // Starts one before the data because each chunk read first advances pos past a length
        // character; the very first chunk has none, so pos reaches 0.
        int pos = -1;
        KEY:
        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            // -1 while reading the first packed string, set to 0 once the second one is in use;
            // the two branches below differ only in what happens when the current string runs out.
            int pass = -1;
            while (true) {
                char[] charArray = chunk.toCharArray();
                // Each character is XORed with a value picked by its position modulo 7, so the
                // same seven values repeat along the chunk; position 6 of each group keeps the
                // default 27 set above.
                for (int j = 0, cc = charArray.length; j < cc; j++) {
                    int i = 27;
                    switch (j % 7) {
                        case 0:
                            i = 8;
                            break;
                        case 1:
                            i = 109;
                            break;
                        case 2:
                            i = 69;
                            break;
                        case 3:
                            i = 30;
                            break;
                        case 4:
                            i = 52;
                            break;
                        case 5:
                            i = 90;
                            break;
                    }
                    charArray[j] = (char) (charArray[j] ^ i);
                }
                // Interning makes equal table entries share one String instance.
                String intern = new String(charArray).intern();
                // While reading the second string, reaching its end finishes the whole
                // initializer; otherwise the next length character is read and the code after this
                // branch cuts the next chunk.
                if (pass == 0) {
                    strings[count++] = intern;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                    } else {
                        break KEY;
                    }
                } else {
                    strings[count++] = intern;
                    // While reading the first string, a remaining length character sends control
                    // back to the outer loop, whose pos++ skips it. Example: a first chunk of
                    // length 3 followed by a length character of value 2 leaves pos at 3,
                    // chunkLength becomes 2, pos++ gives 4 and the next chunk is characters 4 to
                    // 5.
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue KEY;
                    }
                    // First string exhausted: switch to the second packed string with a fixed
                    // first-chunk length of 24 and reset pos to -1, so the pos++ below lands on 0.
                    packed = "";
                    packedLength = packed.length();
                    chunkLength = 24;
                    pos = -1;
                }
                // Skips the length character, or moves from -1 to 0 right after the switch, and
                // cuts the next chunk; pass 0 from here on routes each following iteration through
                // the second-string branch.
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                pass = 0;
            }
        }
        // The other tables are created only after unpacking finishes; initResolved has to come
        // last because it calls decodeString, which reads encoded and writes decoded.
        encoded = strings;
        decoded = new String[146];
        slots = new Object[146];
        names = new String[146];
        initResolved();
    }

    // Maps a key pair to a slot index and decodes the slot's name on first use.
    private static int resolveSlot(long k1, long k2) {
        // Spreads k2 into the low bits and bits from 48 up before mixing, so with k2 = 0 the key
        // is k1 itself, which is how resolveClass and the descriptor parsers call it; with k2 = 1,
        // bits 0 and 48 of k1 are flipped.
        long k = k1 ^ (k2 << 48 | k2);
        // The top 18 bits give the slot index, so callers must build keys whose index is below
        // 146; for example k1 = 5L << 46 with k2 = 0 selects slot 5.
        int i = (int) (k >>> 46);
        // A name already decoded for this slot is reused, so in single-threaded use the decode
        // below runs at most once per slot.
        if (names[i] != null) {
            return i;
        }
        Object slot = slots[i];
        // A slot already holding a Class, Field or Method has been resolved and needs no name;
        // this also covers the preset primitive slots.
        if (!(slot instanceof String)) {
            return i;
        }
        int e;
        // Bits 42 to 47 pick one of 64 offsets from this table; the offset is subtracted from each
        // 7-bit key group below.
        switch ((int) (k >>> 42 & 63)) {
            case 0:
                e = 43;
                break;
            case 1:
                e = 61;
                break;
            case 2:
                e = 62;
                break;
            case 3:
                e = 46;
                break;
            case 4:
                e = 4;
                break;
            case 5:
                e = 58;
                break;
            case 6:
                e = 24;
                break;
            case 7:
                e = 53;
                break;
            case 8:
                e = 55;
                break;
            case 9:
                e = 31;
                break;
            case 10:
                e = 59;
                break;
            case 11:
                e = 9;
                break;
            case 12:
                e = 42;
                break;
            case 13:
                e = 6;
                break;
            case 14:
                e = 21;
                break;
            case 15:
                e = 12;
                break;
            case 16:
                e = 11;
                break;
            case 17:
                e = 33;
                break;
            case 18:
                e = 50;
                break;
            case 19:
                e = 29;
                break;
            case 20:
                e = 13;
                break;
            case 21:
                e = 18;
                break;
            case 22:
                e = 40;
                break;
            case 23:
                e = 38;
                break;
            case 24:
                e = 7;
                break;
            case 25:
                e = 48;
                break;
            case 26:
                e = 23;
                break;
            case 27:
                e = 30;
                break;
            case 28:
                e = 56;
                break;
            case 29:
                e = 2;
                break;
            case 30:
                e = 37;
                break;
            case 31:
                e = 63;
                break;
            case 32:
                e = 52;
                break;
            case 33:
                e = 47;
                break;
            case 34:
                e = 41;
                break;
            case 35:
                e = 17;
                break;
            case 36:
                e = 22;
                break;
            case 37:
                e = 10;
                break;
            case 38:
                e = 16;
                break;
            case 39:
                e = 32;
                break;
            case 40:
                e = 51;
                break;
            case 41:
                e = 8;
                break;
            case 42:
                e = 27;
                break;
            case 43:
                e = 44;
                break;
            case 44:
                e = 26;
                break;
            case 45:
                e = 45;
                break;
            case 46:
                e = 0;
                break;
            case 47:
                e = 19;
                break;
            case 48:
                e = 3;
                break;
            case 49:
                e = 60;
                break;
            case 50:
                e = 25;
                break;
            case 51:
                e = 57;
                break;
            case 52:
                e = 54;
                break;
            case 53:
                e = 34;
                break;
            case 54:
                e = 1;
                break;
            case 55:
                e = 35;
                break;
            case 56:
                e = 28;
                break;
            case 57:
                e = 15;
                break;
            case 58:
                e = 20;
                break;
            case 59:
                e = 39;
                break;
            case 60:
                e = 49;
                break;
            case 61:
                e = 5;
                break;
            case 62:
                e = 14;
                break;
            default:
                e = 36;
                break;

        }
        int f = e;
        // Builds six key values from bits 35–41 down to bits 0–6 of k; each is a 7-bit group minus
        // the offset, wrapped into 0–127. Example: group 10 with offset 43 gives 10 - 43 = -33,
        // plus 128 = 95.
        int[] key = new int[6];
        for (int j = 0; j < key.length; j++) {
            int b = (int) (k >>> (7 * (5 - j)) & 127) - f;
            if (b < 0) {
                b += 128;
            }
            key[j] = b;
        }
        char[] c = ((String) slot).toCharArray();
        // Characters are XORed with the six key values in turn, repeating every six positions; a
        // key value of 0 ends the loop, leaving that character and all after it as stored.
        for (int j = 0; j < c.length; j++) {
            int b = key[j % key.length];
            if (b == 0) break;
            c[j] ^= b;
        }
        // The String in slots is left in place, so resolveClass, resolveField and resolveMethod
        // still see an unresolved entry and use this decoded text to resolve it.
        names[i] = new String(c);
        return i;
    }

    /**
     * Fills all 146 slots in index order; each first argument maps back to the slot's own index
     * through decodeString's XOR, e.g. 463 ^ 0x1cf = 0 for slot 0, 448 ^ 0x1cf = 15 for slot 15
     * and 479 ^ 0x1cf = 16 for slot 16, while the second argument is that entry's decoding key.
     */
    private static void initResolved() {
        final Object[] s = slots;
        s[0] = decodeString(463, 11763);
        s[1] = decodeString(462, 6072);
        s[2] = decodeString(461, -17519);
        s[3] = decodeString(460, -5219);
        // Class.forName cannot load primitive types, so slots 4, 6, 10 and 38 hold the primitive
        // classes directly and their text goes straight into names.
        s[4] = int.class;
        names[4] = decodeString(459, 12448);
        s[5] = decodeString(458, -4308);
        s[6] = boolean.class;
        names[6] = decodeString(457, -14203);
        s[7] = decodeString(456, 29366);
        s[8] = decodeString(455, -23000);
        s[9] = decodeString(454, 9105);
        s[10] = void.class;
        names[10] = decodeString(453, -14289);
        s[11] = decodeString(452, 20941);
        s[12] = decodeString(451, -7467);
        s[13] = decodeString(450, -10190);
        s[14] = decodeString(449, 21919);
        s[15] = decodeString(448, 1008);
        s[16] = decodeString(479, -23568);
        s[17] = decodeString(478, -13316);
        s[18] = decodeString(477, 1763);
        s[19] = decodeString(476, -26528);
        s[20] = decodeString(475, 1664);
        s[21] = decodeString(474, -20617);
        s[22] = decodeString(473, 1266);
        s[23] = decodeString(472, 19709);
        s[24] = decodeString(471, -25699);
        s[25] = decodeString(470, -20328);
        s[26] = decodeString(469, 2639);
        s[27] = decodeString(468, -24193);
        s[28] = decodeString(467, 11730);
        s[29] = decodeString(466, 28049);
        s[30] = decodeString(465, -9818);
        s[31] = decodeString(464, 4234);
        s[32] = decodeString(495, 23158);
        s[33] = decodeString(494, -21227);
        s[34] = decodeString(493, 21431);
        s[35] = decodeString(492, 13000);
        s[36] = decodeString(491, -20711);
        s[37] = decodeString(490, -20070);
        s[38] = long.class;
        names[38] = decodeString(489, -16631);
        s[39] = decodeString(488, -22754);
        s[40] = decodeString(487, 13940);
        s[41] = decodeString(486, 11309);
        s[42] = decodeString(485, 22392);
        s[43] = decodeString(484, 12327);
        s[44] = decodeString(483, -15672);
        s[45] = decodeString(482, -10090);
        s[46] = decodeString(481, 5884);
        s[47] = decodeString(480, 1885);
        s[48] = decodeString(511, 380);
        s[49] = decodeString(510, -5019);
        s[50] = decodeString(509, 10026);
        s[51] = decodeString(508, 30490);
        s[52] = decodeString(507, -2609);
        s[53] = decodeString(506, 39);
        s[54] = decodeString(505, -23469);
        s[55] = decodeString(504, 21987);
        s[56] = decodeString(503, -31285);
        s[57] = decodeString(502, 13034);
        s[58] = decodeString(501, -5438);
        s[59] = decodeString(500, -12926);
        s[60] = decodeString(499, -13937);
        s[61] = decodeString(498, -11146);
        s[62] = decodeString(497, 5821);
        s[63] = decodeString(496, 18459);
        // Arguments jump from the 496–511 block to 399 because 399 ^ 0x1cf is 64; within each
        // block of sixteen the argument counts down as the slot number counts up.
        s[64] = decodeString(399, -19884);
        s[65] = decodeString(398, 28695);
        s[66] = decodeString(397, -3443);
        s[67] = decodeString(396, -11352);
        s[68] = decodeString(395, -19021);
        s[69] = decodeString(394, -32178);
        s[70] = decodeString(393, -43);
        s[71] = decodeString(392, 15648);
        s[72] = decodeString(391, -8097);
        s[73] = decodeString(390, 1162);
        s[74] = decodeString(389, -16573);
        s[75] = decodeString(388, -26206);
        s[76] = decodeString(387, 12793);
        s[77] = decodeString(386, 12531);
        s[78] = decodeString(385, 31192);
        s[79] = decodeString(384, -20880);
        s[80] = decodeString(415, -22379);
        s[81] = decodeString(414, 26522);
        s[82] = decodeString(413, 28607);
        s[83] = decodeString(412, 29030);
        s[84] = decodeString(411, -26124);
        s[85] = decodeString(410, 8596);
        s[86] = decodeString(409, 56);
        s[87] = decodeString(408, 12759);
        s[88] = decodeString(407, 244);
        s[89] = decodeString(406, -24746);
        s[90] = decodeString(405, 23315);
        s[91] = decodeString(404, -29784);
        s[92] = decodeString(403, 31385);
        s[93] = decodeString(402, -19599);
        s[94] = decodeString(401, 4373);
        s[95] = decodeString(400, 26598);
        s[96] = decodeString(431, 23591);
        s[97] = decodeString(430, 30209);
        s[98] = decodeString(429, 1365);
        s[99] = decodeString(428, 18224);
        s[100] = decodeString(427, -12951);
        s[101] = decodeString(426, 26068);
        s[102] = decodeString(425, -32002);
        s[103] = decodeString(424, 4257);
        s[104] = decodeString(423, 16005);
        s[105] = decodeString(422, 25432);
        s[106] = decodeString(421, 16305);
        s[107] = decodeString(420, 17460);
        s[108] = decodeString(419, -3272);
        s[109] = decodeString(418, -17013);
        s[110] = decodeString(417, -6406);
        s[111] = decodeString(416, 12583);
        s[112] = decodeString(447, 21120);
        s[113] = decodeString(446, -5710);
        s[114] = decodeString(445, 19694);
        s[115] = decodeString(444, -32310);
        s[116] = decodeString(443, 19674);
        s[117] = decodeString(442, -30635);
        s[118] = decodeString(441, 5455);
        s[119] = decodeString(440, -10200);
        s[120] = decodeString(439, -30515);
        s[121] = decodeString(438, 14948);
        s[122] = decodeString(437, -22331);
        s[123] = decodeString(436, -7080);
        s[124] = decodeString(435, 24770);
        s[125] = decodeString(434, -20937);
        s[126] = decodeString(433, -20878);
        s[127] = decodeString(432, 20514);
        s[128] = decodeString(335, 14337);
        s[129] = decodeString(334, -22515);
        s[130] = decodeString(333, -14969);
        s[131] = decodeString(332, -6804);
        s[132] = decodeString(331, -12515);
        s[133] = decodeString(330, 30131);
        s[134] = decodeString(329, -3309);
        s[135] = decodeString(328, -27560);
        s[136] = decodeString(327, -24888);
        s[137] = decodeString(326, 30479);
        s[138] = decodeString(325, 3686);
        s[139] = decodeString(324, -24096);
        s[140] = decodeString(323, 13042);
        s[141] = decodeString(322, -20211);
        s[142] = decodeString(321, -18604);
        s[143] = decodeString(320, 17353);
        s[144] = decodeString(351, 20763);
        s[145] = decodeString(350, 23191);
    }

    /**
     * Returns the class for a key pair: a String slot is loaded by Class.forName with the text
     * resolveSlot decoded and the slot is overwritten with the Class; any other entry is returned
     * as a Class, so the keys must name a class slot.
     */
    private static Class resolveClass(long k1, long k2) {
        Class clazz = null;
        int slot = resolveSlot(k1, k2);
        Object entry = slots[slot];
        try {
            if (entry instanceof String) {
                clazz = Class.forName(names[slot]);
                slots[slot] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Loading failures, such as an unknown class name, surface as a RuntimeException
            // carrying only the original exception's text, not its stack or cause.
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) entry;
        return clazz;
    }

    /**
     * Matches a field declared directly in clazz by name and by exact type identity, returning the
     * first such field in getDeclaredFields order or null; inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            if (!name.equals(fieldName)) continue;
            if (field.getType() == type) return field;
        }
        return null;
    }

    /**
     * Looks in clazz itself, then recursively in each superinterface in getInterfaces order, depth
     * first; it does not visit superclasses, which resolveField covers with its own loop.
     */
    private static Field findField(Class clazz, String fieldName, Class type) {
        Field field = findDeclaredField(clazz, fieldName, type);
        if (field != null) return field;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                field = findField(interfaces[j], fieldName, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    // The slot name holds owner class key, field name and field type key, separated by '\b'.
    public static Field resolveField(long k1, long k2) {
        Field found = null;
        int slot = resolveSlot(k1, k2);
        Object entry = slots[slot];
        if (entry instanceof String) {
            String n = names[slot];
            // Example: for text made of a, a '\b', count, a '\b' and 1z, the owner key a parses in
            // base 36 as 10, the field name is count and the type key 1z parses as 71; each key is
            // resolved with k2 = 0.
            int p = 0, q = n.indexOf((char) 8, p);
            Class clazz = resolveClass(Long.parseLong(n.substring(p, q), 36), 0);
            String fieldName = n.substring(p = q + 1, q = n.indexOf((char) 8, p));
            // The type key runs to the end of the text, so unlike a method descriptor no separator
            // follows it.
            Class type = resolveClass(Long.parseLong(n.substring(p = q + 1), 36), 0);
            Class current = clazz;
            // Walks from the owner class upward: at each class its own declared fields first, then
            // its superinterfaces, then its superclass; the first hit is cached in the slot.
            while (true) {
                found = findDeclaredField(current, fieldName, type);
                if (found != null) {
                    slots[slot] = found;
                    break;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Field field = findField(interfaces[j], fieldName, type);
                        if (field != null) {
                            slots[slot] = field;
                            return field;
                        }
                    }
                }
                // The walk stops by name: once a class named java.lang.Object has been searched
                // without a match, a RuntimeException reports owner, field type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ");
                    message.append(clazz.getName());
                    message.append(' ');
                    message.append(type.getName());
                    message.append(' ');
                    message.append(fieldName);
                    throw new RuntimeException(message.toString());
                } else {
                    current = current.getSuperclass();
                    // Interfaces and primitive classes have no superclass; the walk then continues
                    // from the class resolved from a fixed key and ends only when a class named
                    // java.lang.Object is reached.
                    if (current == null) {
                        current = resolveClass(1132711354828071L, 0);
                    }
                }
            }
        } else {
            // Already resolved: the cached Field is returned without consulting names.
            found = (Field) entry;
        }
        return found;
    }

    /**
     * Matches a method declared directly in clazz by name, exact return type, parameter count and
     * identical parameter classes; the labelled block lets a parameter mismatch skip the return
     * and move on to the next method.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int argc, Class[] argv) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            String name = method.getName();
            if (!name.equals(methodName)) continue;
            if (method.getReturnType() != returnType) continue;
            Class[] params = method.getParameterTypes();
            if (params.length != argc) continue;
            PA:
            {
                for (int j = 0; j < argc; j++) {
                    if (params[j] != argv[j]) break PA;
                }
                return method;
            }
        }
        return null;
    }

    /**
     * Declared methods of clazz first, then each superinterface recursively, depth first; returns
     * the first match or null.
     */
    private static Method findMethod(Class clazz, String methodName, Class returnType, int argc, Class[] argv) {
        Method method = findDeclaredMethod(clazz, methodName, returnType, argc, argv);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                method = findMethod(interfaces[j], methodName, returnType, argc, argv);
                if (method != null) return method;
            }
        }
        return null;
    }

    // The slot name holds owner class key, method name, parameter type keys and return type key, each ended by '\b'.
    public static Method resolveMethod(long k1, long k2) {
        Method found = null;
        int slot = resolveSlot(k1, k2);
        Object entry = slots[slot];
        if (entry instanceof String) {
            String n = names[slot];
            int p = 0, q = n.indexOf((char) 8, p);
            Class clazz = resolveClass(Long.parseLong(n.substring(p, q), 36), 0);
            String methodName = n.substring(p = q + 1, q = n.indexOf((char) 8, p));
            // Counts separators after the one ending the name: with owner, name, P and R each
            // ended by '\b', the loop finds two, so argc is 2, argv gets one entry for P and R
            // becomes the return type. The last key must be followed by '\b' too, since each
            // substring below needs a separator as its end.
            int argc = -1, scan = q;
            do {
                argc++;
                scan++;
            } while ((scan = n.indexOf((char) 8, scan)) > -1);
            Class[] argv = new Class[argc - 1];
            Class returnType = null;
            p = q + 1;
            // Every key is resolved into returnType and the first argc - 1 are also stored in
            // argv, so when the loop ends returnType holds the last key's class.
            for (int i = 0; i < argc; i++) {
                q = n.indexOf((char) 8, p);
                returnType = resolveClass(Long.parseLong(n.substring(p, q), 36), 0);
                if (i < argv.length) {
                    argv[i] = returnType;
                }
                p = q + 1;
            }
            Class current = clazz;
            // First pass: only methods declared in the owner and its superclasses, so a class's
            // own method wins over any interface declaration with the same signature.
            while (true) {
                found = findDeclaredMethod(current, methodName, returnType, argv.length, argv);
                if (found != null) {
                    slots[slot] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(1132711354828071L, 0);
                    }
                }
            }
            // Second pass, reached only when no class in the chain declares the method: restarts
            // at the owner and searches each level's superinterfaces, depth first.
            current = clazz;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        found = findMethod(interfaces[i], methodName, returnType, argv.length, argv);
                        if (found != null) {
                            slots[slot] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(1132711354828071L, 0);
                    }
                }
            }
            // No match anywhere: the message lists owner, return type, name and the parameter
            // classes separated by commas.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ");
            message.append(clazz.getName());
            message.append(' ');
            message.append(returnType.getName());
            message.append(' ');
            message.append(methodName);
            message.append('(');
            for (int i = 0; i < argv.length; ) {
                message.append(argv[i].getName());
                if (++i < argv.length) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            found = (Method) entry;
        }
        return found;
    }

    // The first character of the call site name selects the kind of member access.
    public static MethodHandle resolveHandle(MethodHandles.Lookup caller,
                                             MutableCallSite site,
                                             String name,
                                             MethodType ctype,
                                             long k1,
                                             long k2) {
        // The first character of name picks one of seven handle kinds; the four field kinds share
        // one resolveField call and then split again on the same character.
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            switch (kind) {
                // Field access: the reflective Field supplies owner, name and type so caller's
                // lookup can build a getter, setter, static getter or static setter; access is
                // checked against caller, not by reflection.
                case 197:
                case 107:
                case 201:
                case 230:
                    field = resolveField(k1, k2);
                    Class owner = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class type = field.getType();
                    switch (kind) {
                        case 197:
                            handle = caller.findGetter(owner, fieldName, type);
                            break;
                        case 107:
                            handle = caller.findSetter(owner, fieldName, type);
                            break;
                        case 201:
                            handle = caller.findStaticGetter(owner, fieldName, type);
                            break;
                        default:
                            handle = caller.findStaticSetter(owner, fieldName, type);
                            break;
                    }
                    break;
                default:
                    // Any other first character means a method: 90 gives a virtual handle, 228 a
                    // static one and every other value a special, non-virtual handle.
                    method = resolveMethod(k1, k2);
                    owner = method.getDeclaringClass();
                    String methodName = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    switch (kind) {
                        case 90:
                            handle = caller.findVirtual(owner, methodName, methodType);
                            break;
                        case 228:
                            handle = caller.findStatic(owner, methodName, methodType);
                            break;
                        default:
                            // Passing owner as the special caller binds the call to owner's own
                            // implementation without virtual dispatch; the lookup throws if caller
                            // lacks the access this needs, and that is reported below.
                            handle = caller.findSpecial(owner, methodName, methodType, owner);
                    }
            }
            // Adds two ignored long parameters at the position two before the end of the call
            // type, so the handle accepts the trailing key pair the call site passes. Example:
            // call type (Object, int, long, long) has 4 parameters, so the longs go in at index 2
            // and a virtual handle (Object, int) becomes (Object, int, long, long).
            handle = MethodHandles.dropArguments(handle, ctype.parameterCount() - 2, long.class, long.class);
            return handle;
        } catch (Exception e) {
            // Any failure, reflective or from the lookup, becomes a RuntimeException naming the
            // exception class, whichever member had been resolved so far, and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public static Object invokeLinked(MethodHandles.Lookup caller,
                                      MutableCallSite site,
                                      String desc,
                                      MethodType ctype,
                                      Object[] args) throws Throwable {
        // The site's last two arguments are the key pair, arriving boxed as Long in the collected
        // array; anything else in those positions fails the cast.
        long k1 = (Long) args[args.length - 2];
        long k2 = (Long) args[args.length - 1];
        MethodHandle handle = resolveHandle(caller, site, desc, ctype, k1, k2);
        // Later calls through this site go straight to the member handle; explicitCastArguments
        // adapts its parameter and return types to the site's type.
        site.setTarget(MethodHandles.explicitCastArguments(handle, ctype));
        // The current call still has to be carried out: the Object[] is spread back into separate
        // arguments, including the two keys the handle ignores, and the result is returned as
        // Object.
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    /**
     * Creates the call site for one dynamic call, receiving the caller's lookup, the call's name
     * and its type.
     */
    public static CallSite bootstrap(MethodHandles.Lookup caller,
                                     String desc,
                                     MethodType ctype) {
        MutableCallSite site = new MutableCallSite(ctype);
        try {
            // The shared handle takes Lookup, MutableCallSite, String, MethodType and Object[];
            // asCollector packs all of ctype's parameters into that final array, then
            // insertArguments fixes the first four to this site's values, leaving a handle with
            // exactly ctype's parameters.
            MethodHandle target = bootstrapHandle().asCollector(Object[].class, ctype.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, desc, ctype);
            // Casts parameters and return to ctype so setTarget accepts the handle; for a void
            // call type the Object result is discarded.
            target = MethodHandles.explicitCastArguments(target, ctype);
            site.setTarget(target);
        } catch (Exception e) {
            // Any failure aborts linking with the name and type in the message and the original
            // exception kept as cause.
            throw new RuntimeException(new StringBuilder().append("com/jetbrains/dotCover/e").append(" : ").append(desc).append(" : ").append(ctype.toString()).toString(), e);
        }
        return site;
    }

    // Decodes an entry of the string table once and caches the interned result.
    private static String decodeString(int i, int key) {
        // Maps the argument to a table index by XOR with 0x1cf, e.g. 470 is 0x1d6 and gives 0x1d6
        // ^ 0x1cf = 25; the mask keeps the result non-negative.
        int x = (i ^ 0x1cf) & 0xffff;
        if (decoded[x] == null) {
            char[] array = encoded[x].toCharArray();

            int q, s = 0;
            // The low byte of the first stored character selects the table value q; that character
            // is still decoded like all the others, using keys derived from q.
            switch (array[s] & 0xff) {
                case 0:
                    q = 99;
                    break;
                case 1:
                    q = 71;
                    break;
                case 2:
                    q = 199;
                    break;
                case 3:
                    q = 189;
                    break;
                case 4:
                    q = 5;
                    break;
                case 5:
                    q = 138;
                    break;
                case 6:
                    q = 186;
                    break;
                case 7:
                    q = 91;
                    break;
                case 8:
                    q = 35;
                    break;
                case 9:
                    q = 113;
                    break;
                case 10:
                    q = 152;
                    break;
                case 11:
                    q = 235;
                    break;
                case 12:
                    q = 237;
                    break;
                case 13:
                    q = 47;
                    break;
                case 14:
                    q = 61;
                    break;
                case 15:
                    q = 114;
                    break;
                case 16:
                    q = 50;
                    break;
                case 17:
                    q = 33;
                    break;
                case 18:
                    q = 180;
                    break;
                case 19:
                    q = 153;
                    break;
                case 20:
                    q = 123;
                    break;
                case 21:
                    q = 19;
                    break;
                case 22:
                    q = 193;
                    break;
                case 23:
                    q = 145;
                    break;
                case 24:
                    q = 90;
                    break;
                case 25:
                    q = 53;
                    break;
                case 26:
                    q = 179;
                    break;
                case 27:
                    q = 249;
                    break;
                case 28:
                    q = 86;
                    break;
                case 29:
                    q = 176;
                    break;
                case 30:
                    q = 23;
                    break;
                case 31:
                    q = 58;
                    break;
                case 32:
                    q = 159;
                    break;
                case 33:
                    q = 228;
                    break;
                case 34:
                    q = 233;
                    break;
                case 35:
                    q = 107;
                    break;
                case 36:
                    q = 240;
                    break;
                case 37:
                    q = 236;
                    break;
                case 38:
                    q = 98;
                    break;
                case 39:
                    q = 214;
                    break;
                case 40:
                    q = 231;
                    break;
                case 41:
                    q = 32;
                    break;
                case 42:
                    q = 80;
                    break;
                case 43:
                    q = 116;
                    break;
                case 44:
                    q = 211;
                    break;
                case 45:
                    q = 151;
                    break;
                case 46:
                    q = 163;
                    break;
                case 47:
                    q = 60;
                    break;
                case 48:
                    q = 132;
                    break;
                case 49:
                    q = 206;
                    break;
                case 50:
                    q = 183;
                    break;
                case 51:
                    q = 55;
                    break;
                case 52:
                    q = 164;
                    break;
                case 53:
                    q = 250;
                    break;
                case 54:
                    q = 223;
                    break;
                case 55:
                    q = 220;
                    break;
                case 56:
                    q = 195;
                    break;
                case 57:
                    q = 120;
                    break;
                case 58:
                    q = 49;
                    break;
                case 59:
                    q = 213;
                    break;
                case 60:
                    q = 166;
                    break;
                case 61:
                    q = 7;
                    break;
                case 62:
                    q = 130;
                    break;
                case 63:
                    q = 241;
                    break;
                case 64:
                    q = 205;
                    break;
                case 65:
                    q = 119;
                    break;
                case 66:
                    q = 217;
                    break;
                case 67:
                    q = 224;
                    break;
                case 68:
                    q = 255;
                    break;
                case 69:
                    q = 239;
                    break;
                case 70:
                    q = 62;
                    break;
                case 71:
                    q = 191;
                    break;
                case 72:
                    q = 77;
                    break;
                case 73:
                    q = 209;
                    break;
                case 74:
                    q = 178;
                    break;
                case 75:
                    q = 16;
                    break;
                case 76:
                    q = 88;
                    break;
                case 77:
                    q = 121;
                    break;
                case 78:
                    q = 110;
                    break;
                case 79:
                    q = 158;
                    break;
                case 80:
                    q = 12;
                    break;
                case 81:
                    q = 84;
                    break;
                case 82:
                    q = 201;
                    break;
                case 83:
                    q = 102;
                    break;
                case 84:
                    q = 79;
                    break;
                case 85:
                    q = 229;
                    break;
                case 86:
                    q = 66;
                    break;
                case 87:
                    q = 141;
                    break;
                case 88:
                    q = 18;
                    break;
                case 89:
                    q = 38;
                    break;
                case 90:
                    q = 34;
                    break;
                case 91:
                    q = 225;
                    break;
                case 92:
                    q = 248;
                    break;
                case 93:
                    q = 207;
                    break;
                case 94:
                    q = 74;
                    break;
                case 95:
                    q = 128;
                    break;
                case 96:
                    q = 226;
                    break;
                case 97:
                    q = 215;
                    break;
                case 98:
                    q = 148;
                    break;
                case 99:
                    q = 37;
                    break;
                case 100:
                    q = 81;
                    break;
                case 101:
                    q = 22;
                    break;
                case 102:
                    q = 87;
                    break;
                case 103:
                    q = 149;
                    break;
                case 104:
                    q = 200;
                    break;
                case 105:
                    q = 167;
                    break;
                case 106:
                    q = 171;
                    break;
                case 107:
                    q = 30;
                    break;
                case 108:
                    q = 89;
                    break;
                case 109:
                    q = 184;
                    break;
                case 110:
                    q = 15;
                    break;
                case 111:
                    q = 192;
                    break;
                case 112:
                    q = 42;
                    break;
                case 113:
                    q = 67;
                    break;
                case 114:
                    q = 182;
                    break;
                case 115:
                    q = 234;
                    break;
                case 116:
                    q = 26;
                    break;
                case 117:
                    q = 190;
                    break;
                case 118:
                    q = 100;
                    break;
                case 119:
                    q = 242;
                    break;
                case 120:
                    q = 202;
                    break;
                case 121:
                    q = 20;
                    break;
                case 122:
                    q = 129;
                    break;
                case 123:
                    q = 59;
                    break;
                case 124:
                    q = 244;
                    break;
                case 125:
                    q = 108;
                    break;
                case 126:
                    q = 172;
                    break;
                case 127:
                    q = 54;
                    break;
                case 128:
                    q = 24;
                    break;
                case 129:
                    q = 147;
                    break;
                case 130:
                    q = 197;
                    break;
                case 131:
                    q = 3;
                    break;
                case 132:
                    q = 9;
                    break;
                case 133:
                    q = 203;
                    break;
                case 134:
                    q = 154;
                    break;
                case 135:
                    q = 29;
                    break;
                case 136:
                    q = 83;
                    break;
                case 137:
                    q = 216;
                    break;
                case 138:
                    q = 6;
                    break;
                case 139:
                    q = 4;
                    break;
                case 140:
                    q = 36;
                    break;
                case 141:
                    q = 125;
                    break;
                case 142:
                    q = 104;
                    break;
                case 143:
                    q = 157;
                    break;
                case 144:
                    q = 196;
                    break;
                case 145:
                    q = 101;
                    break;
                case 146:
                    q = 185;
                    break;
                case 147:
                    q = 63;
                    break;
                case 148:
                    q = 76;
                    break;
                case 149:
                    q = 247;
                    break;
                case 150:
                    q = 82;
                    break;
                case 151:
                    q = 48;
                    break;
                case 152:
                    q = 169;
                    break;
                case 153:
                    q = 8;
                    break;
                case 154:
                    q = 252;
                    break;
                case 155:
                    q = 68;
                    break;
                case 156:
                    q = 27;
                    break;
                case 157:
                    q = 43;
                    break;
                case 158:
                    q = 253;
                    break;
                case 159:
                    q = 198;
                    break;
                case 160:
                    q = 136;
                    break;
                case 161:
                    q = 177;
                    break;
                case 162:
                    q = 168;
                    break;
                case 163:
                    q = 221;
                    break;
                case 164:
                    q = 115;
                    break;
                case 165:
                    q = 117;
                    break;
                case 166:
                    q = 52;
                    break;
                case 167:
                    q = 218;
                    break;
                case 168:
                    q = 146;
                    break;
                case 169:
                    q = 245;
                    break;
                case 170:
                    q = 40;
                    break;
                case 171:
                    q = 134;
                    break;
                case 172:
                    q = 210;
                    break;
                case 173:
                    q = 230;
                    break;
                case 174:
                    q = 96;
                    break;
                case 175:
                    q = 222;
                    break;
                case 176:
                    q = 170;
                    break;
                case 177:
                    q = 57;
                    break;
                case 178:
                    q = 92;
                    break;
                case 179:
                    q = 39;
                    break;
                case 180:
                    q = 69;
                    break;
                case 181:
                    q = 14;
                    break;
                case 182:
                    q = 131;
                    break;
                case 183:
                    q = 118;
                    break;
                case 184:
                    q = 21;
                    break;
                case 185:
                    q = 133;
                    break;
                case 186:
                    q = 162;
                    break;
                case 187:
                    q = 122;
                    break;
                case 188:
                    q = 208;
                    break;
                case 189:
                    q = 65;
                    break;
                case 190:
                    q = 142;
                    break;
                case 191:
                    q = 219;
                    break;
                case 192:
                    q = 75;
                    break;
                case 193:
                    q = 70;
                    break;
                case 194:
                    q = 112;
                    break;
                case 195:
                    q = 144;
                    break;
                case 196:
                    q = 227;
                    break;
                case 197:
                    q = 72;
                    break;
                case 198:
                    q = 95;
                    break;
                case 199:
                    q = 2;
                    break;
                case 200:
                    q = 140;
                    break;
                case 201:
                    q = 25;
                    break;
                case 202:
                    q = 93;
                    break;
                case 203:
                    q = 28;
                    break;
                case 204:
                    q = 64;
                    break;
                case 205:
                    q = 111;
                    break;
                case 206:
                    q = 212;
                    break;
                case 207:
                    q = 105;
                    break;
                case 208:
                    q = 73;
                    break;
                case 209:
                    q = 188;
                    break;
                case 210:
                    q = 126;
                    break;
                case 211:
                    q = 1;
                    break;
                case 212:
                    q = 254;
                    break;
                case 213:
                    q = 103;
                    break;
                case 214:
                    q = 137;
                    break;
                case 215:
                    q = 124;
                    break;
                case 216:
                    q = 143;
                    break;
                case 217:
                    q = 160;
                    break;
                case 218:
                    q = 127;
                    break;
                case 219:
                    q = 51;
                    break;
                case 220:
                    q = 246;
                    break;
                case 221:
                    q = 41;
                    break;
                case 222:
                    q = 238;
                    break;
                case 223:
                    q = 44;
                    break;
                case 224:
                    q = 109;
                    break;
                case 225:
                    q = 45;
                    break;
                case 226:
                    q = 139;
                    break;
                case 227:
                    q = 251;
                    break;
                case 228:
                    q = 46;
                    break;
                case 229:
                    q = 173;
                    break;
                case 230:
                    q = 97;
                    break;
                case 231:
                    q = 17;
                    break;
                case 232:
                    q = 155;
                    break;
                case 233:
                    q = 94;
                    break;
                case 234:
                    q = 187;
                    break;
                case 235:
                    q = 106;
                    break;
                case 236:
                    q = 56;
                    break;
                case 237:
                    q = 161;
                    break;
                case 238:
                    q = 150;
                    break;
                case 239:
                    q = 0;
                    break;
                case 240:
                    q = 165;
                    break;
                case 241:
                    q = 135;
                    break;
                case 242:
                    q = 156;
                    break;
                case 243:
                    q = 243;
                    break;
                case 244:
                    q = 78;
                    break;
                case 245:
                    q = 175;
                    break;
                case 246:
                    q = 11;
                    break;
                case 247:
                    q = 204;
                    break;
                case 248:
                    q = 232;
                    break;
                case 249:
                    q = 31;
                    break;
                case 250:
                    q = 194;
                    break;
                case 251:
                    q = 13;
                    break;
                case 252:
                    q = 174;
                    break;
                case 253:
                    q = 10;
                    break;
                case 254:
                    q = 181;
                    break;

                default:
                    q = 85;
                    break;
            }
            int u = q;
            int e, f;
            // Two starting keys: e from the low byte of key and f from the next byte, each minus q
            // and wrapped into 0–255. Example: key 11763 is 0x2DF3, so if q were 100, e = 243 -
            // 100 = 143 and f = 45 - 100 + 256 = 201.
            e = (key & 255) - u;
            if (e < 0) {
                e += 256;
            }
            f = ((key & 65535) >>> 8) - u;
            if (f < 0) {
                f += 256;
            }

            // Even and odd positions each use their own rolling key, fed by the decoded character.
            q = 0;
            while (q < array.length) {
                if (q % 2 == 0) {
                    array[q] = (char) (array[q] ^ e);
                    // After each use the key is rotated right by 3 within 8 bits and mixed with
                    // the decoded character's low byte, e.g. e = 0x90 becomes 0x12 before the XOR;
                    // since each step depends on the previous output, an entry can only be decoded
                    // from its start in order.
                    e = ((e >>> 3 | e << 5) ^ array[q]) & 255;
                } else {
                    array[q] = (char) (array[q] ^ f);
                    f = ((f >>> 3 | f << 5) ^ array[q]) & 255;
                }
                q++;
            }
            // Interned and cached, so any later call whose argument maps to the same index returns
            // this String without decoding again.
            decoded[x] = new String(array).intern();

        }
        return decoded[x];
    }

    /**
     * Holds either a resolved value or the LinkageError met while resolving it, so a failed lookup
     * is remembered and rethrown rather than retried.
     */
    private static final class LinkageCell {
        /**
         * A single cell, used at index 0 by bootstrapHandle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(1);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first stored cell win; a thread that loses the race
         * gets back the winner's cell, so all callers share one outcome.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failure recorded in a cell stays in effect
         * for as long as this class is loaded.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs a call-site bootstrap method and checks that its result is a CallSite whose target
         * type equals args[2], the requested MethodType in the lookup, name, type order. Errors
         * pass through unchanged; any other Throwable, including the two check failures, is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs a constant bootstrap method that must take at least two parameters with a Lookup
         * first, then passes its result through an identity handle of the class in args[2], which
         * casts it to that type; failures are handled as in site.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts and anything else to IncompatibleClassChangeError, with the
         * cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
                error.initCause(e.getCause() != null ? e.getCause() : e);
                return error;
            }
        }

        /**
         * Throws any Throwable without a throws clause for checked types, since the cast to T is
         * erased and the compiler accepts it; the RuntimeException return type lets callers write
         * throw pass(ex) to end a branch.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    /**
     * Looks up, once, the static method of DynamicLinker with the type from bootstrapType and
     * keeps either the handle or the failure in cell 0; later calls reuse that outcome, and a
     * stored failure is rethrown by get on each call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DynamicLinker.class, "", bootstrapType());
                cell = LinkageCell.keep(0, handle, null);
            } catch (ReflectiveOperationException err) {
                cell = LinkageCell.keep(0, null, LinkageCell.failure(err));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(0, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Same parameter list and return type as invokeLinked: Lookup, MutableCallSite, String,
     * MethodType and Object[], returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] a = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, a);
    }
}
