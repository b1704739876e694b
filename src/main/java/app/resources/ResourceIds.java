/*
 * Holds Android resource ids as public static int fields and has no methods. A long block of
 * numeric fields comes first; each is set from a literal, and its name spells that same number.
 * After it come named fields set from entries of R.string and R.drawable, and then a nested class
 * that holds one more string id. The outer class's static initializer assigns every field in
 * source order when the class is first initialized, and a first read of any of its fields causes
 * that. None of the fields is final, so any code can reassign one, and after that the field no
 * longer matches its name or its resource entry.
 */
package app.resources;

/** Android resource ids: numeric fields named after their value, and named fields that point at their resource entry. */
public abstract class ResourceIds
{
    /**
     * Values follow the Android resource id layout 0xPPTTEEEE: package byte, type byte, then a
     * 16-bit entry index. For example, 2131820615 is 0x7F110047, which is package 0x7F, type 0x11
     * and entry 0x0047 (71). Every numeric field in this class has package 0x7F and type 0x11; only
     * the entry varies, from 0x002D to 0x038B. A numeric field added here should fit that pattern
     * unless a different type is intended.
     */
    public static int resId2131820615 = 2131820615;

    /**
     * To get the entry of any id in this block, subtract 2131820544, which is 0x7F110000: 127 ×
     * 16777216 + 17 × 65536 = 2130706432 + 1114112. For this field, 2131820676 − 2131820544 = 132,
     * which is entry 0x84. In code the same split is (id >>> 24) & 0xFF for the package, (id >>>
     * 16) & 0xFF for the type and id & 0xFFFF for the entry. Here 2131820676 >>> 16 is 32529,
     * which is 0x7F11.
     */
    public static int resId2131820676 = 2131820676;

    /**
     * Nothing checks that the digits in a name match the literal after them. The compiler would
     * accept resId2131820728 = 2131820729 without any warning. When a value here changes, the name
     * has to change with it, or every reader of that name gets an id other than the one it spells.
     */
    public static int resId2131820728 = 2131820728;

    /**
     * Each name spells its value, so two fields with the same value would need the same name, and
     * Java rejects a duplicate field name at compile time. The naming rule therefore keeps this
     * block free of duplicate ids, but only while every name still matches its literal.
     */
    public static int resId2131820783 = 2131820783;

    /**
     * 2131820840 − 2131820544 = 296, which is entry 0x128. That is already past one byte but well
     * inside the 16-bit entry field. The largest id that keeps package 0x7F and type 0x11 is
     * 0x7F11FFFF = 2131820544 + 65535 = 2131886079. That is still below Integer.MAX_VALUE,
     * 2147483647, so every id of this shape fits a positive int literal. A decimal int literal
     * above 2147483647 does not compile.
     */
    public static int resId2131820840 = 2131820840;

    /**
     * 2131821035 − 2131820544 = 491, which is entry 0x1EB. Source order does not follow numeric
     * order. This field comes right after the one for entry 0x128, and entries between the two,
     * such as 297 for 2131820841, are declared in later rows. To find a neighbour of an id, search
     * by name rather than scanning nearby lines.
     */
    public static int resId2131821035 = 2131821035;

    /**
     * No initializer in this block reads another field; each one is a literal. Reordering,
     * grouping or sorting these declarations therefore changes no value. No forward reference can
     * read a field while it still holds its default 0.
     */
    public static int resId2131821089 = 2131821089;

    /**
     * These fields are static but not final, so none of them is a constant expression. Each read
     * is a field access at run time, not a value copied into the caller when the caller is
     * compiled. For the same reason none can serve as a switch case label or an annotation element
     * value, and any code may assign a new value to it.
     */
    public static int resId2131821141 = 2131821141;

    /**
     * The thirteen declarations from resId2131820615 to resId2131821436 form one row, and the
     * following rows mostly add one at each position. For example, 2131821199 here is followed
     * thirteen fields later by 2131821200. The pattern is only a layout, and nothing in this class
     * depends on it.
     */
    public static int resId2131821199 = 2131821199;

    public static int resId2131821254 = 2131821254;

    /**
     * 2131821312 − 2131820544 = 768, which is entry 0x300, so the low byte of the entry is zero.
     * Extract the entry with id & 0xFFFF, which gives 768. Masking with id & 0xFF alone would give
     * 0 and lose the 0x300.
     */
    public static int resId2131821312 = 2131821312;

    public static int resId2131821378 = 2131821378;

    public static int resId2131821436 = 2131821436;

    /**
     * The second row starts here with 2131820616, which is entry 72 (0x48), one above the first
     * field of the first row.
     */
    public static int resId2131820616 = 2131820616;

    public static int resId2131820677 = 2131820677;

    public static int resId2131820729 = 2131820729;

    public static int resId2131820784 = 2131820784;

    public static int resId2131820841 = 2131820841;

    public static int resId2131821036 = 2131821036;

    public static int resId2131821090 = 2131821090;

    public static int resId2131821142 = 2131821142;

    public static int resId2131821200 = 2131821200;

    public static int resId2131821255 = 2131821255;

    public static int resId2131821313 = 2131821313;

    public static int resId2131821379 = 2131821379;

    public static int resId2131821437 = 2131821437;

    public static int resId2131820617 = 2131820617;

    public static int resId2131820678 = 2131820678;

    public static int resId2131820730 = 2131820730;

    public static int resId2131820785 = 2131820785;

    public static int resId2131820842 = 2131820842;

    public static int resId2131821037 = 2131821037;

    public static int resId2131821091 = 2131821091;

    public static int resId2131821143 = 2131821143;

    public static int resId2131821201 = 2131821201;

    /**
     * This value is three more than resId2131821255 in the row above, so entries 712 and 713
     * (0x2C8 and 0x2C9) get no field at this position. 2131821258 − 2131820544 = 714, which is
     * 0x2CA. Gaps like this are not placeholders, and nothing in this block needs its ids to be
     * consecutive.
     */
    public static int resId2131821258 = 2131821258;

    public static int resId2131821314 = 2131821314;

    public static int resId2131821380 = 2131821380;

    public static int resId2131821438 = 2131821438;

    public static int resId2131820618 = 2131820618;

    public static int resId2131820679 = 2131820679;

    public static int resId2131820731 = 2131820731;

    public static int resId2131820786 = 2131820786;

    /**
     * A quick way to check any value by hand: Integer.toHexString(2131820843) returns 7f11012b.
     * That splits into package 7f, type 11 and entry 012b, which is 299, the same as 2131820843 −
     * 2131820544.
     */
    public static int resId2131820843 = 2131820843;

    public static int resId2131821038 = 2131821038;

    public static int resId2131821092 = 2131821092;

    public static int resId2131821144 = 2131821144;

    public static int resId2131821202 = 2131821202;

    public static int resId2131821259 = 2131821259;

    public static int resId2131821315 = 2131821315;

    public static int resId2131821381 = 2131821381;

    public static int resId2131821439 = 2131821439;

    public static int resId2131820619 = 2131820619;

    public static int resId2131820680 = 2131820680;

    public static int resId2131820732 = 2131820732;

    public static int resId2131820787 = 2131820787;

    public static int resId2131820844 = 2131820844;

    public static int resId2131821039 = 2131821039;

    public static int resId2131821093 = 2131821093;

    public static int resId2131821145 = 2131821145;

    public static int resId2131821203 = 2131821203;

    public static int resId2131821260 = 2131821260;

    /**
     * Compared with resId2131821315 one row up, this value skips 2131821316. 2131821317 −
     * 2131820544 = 773, which is entry 0x305.
     */
    public static int resId2131821317 = 2131821317;

    public static int resId2131821383 = 2131821383;

    public static int resId2131821440 = 2131821440;

    public static int resId2131820620 = 2131820620;

    public static int resId2131820681 = 2131820681;

    public static int resId2131820733 = 2131820733;

    public static int resId2131820788 = 2131820788;

    public static int resId2131820845 = 2131820845;

    public static int resId2131821040 = 2131821040;

    public static int resId2131821094 = 2131821094;

    public static int resId2131821146 = 2131821146;

    public static int resId2131821204 = 2131821204;

    public static int resId2131821261 = 2131821261;

    public static int resId2131821318 = 2131821318;

    public static int resId2131821384 = 2131821384;

    public static int resId2131821441 = 2131821441;

    /**
     * After six rows of steps of one, the first position has gone from entry 0x47 to 2131820621 −
     * 2131820544 = 77, which is 0x4D.
     */
    public static int resId2131820621 = 2131820621;

    public static int resId2131820682 = 2131820682;

    public static int resId2131820734 = 2131820734;

    public static int resId2131820789 = 2131820789;

    public static int resId2131820846 = 2131820846;

    public static int resId2131821041 = 2131821041;

    public static int resId2131821095 = 2131821095;

    public static int resId2131821147 = 2131821147;

    public static int resId2131821205 = 2131821205;

    public static int resId2131821262 = 2131821262;

    public static int resId2131821319 = 2131821319;

    public static int resId2131821385 = 2131821385;

    public static int resId2131821442 = 2131821442;

    public static int resId2131820622 = 2131820622;

    public static int resId2131820683 = 2131820683;

    public static int resId2131820735 = 2131820735;

    public static int resId2131820790 = 2131820790;

    public static int resId2131820847 = 2131820847;

    public static int resId2131821042 = 2131821042;

    public static int resId2131821096 = 2131821096;

    public static int resId2131821149 = 2131821149;

    public static int resId2131821206 = 2131821206;

    public static int resId2131821263 = 2131821263;

    public static int resId2131821320 = 2131821320;

    public static int resId2131821386 = 2131821386;

    public static int resId2131821443 = 2131821443;

    public static int resId2131820623 = 2131820623;

    public static int resId2131820684 = 2131820684;

    public static int resId2131820736 = 2131820736;

    public static int resId2131820791 = 2131820791;

    /**
     * The value at this position jumps from 2131820847 in the row above to 2131820865. That is
     * entry 303 to entry 321 (0x12F to 0x141), a step of 18. The rows keep their shape even where
     * the values at one position leap.
     */
    public static int resId2131820865 = 2131820865;

    public static int resId2131821043 = 2131821043;

    public static int resId2131821097 = 2131821097;

    public static int resId2131821150 = 2131821150;

    public static int resId2131821207 = 2131821207;

    public static int resId2131821264 = 2131821264;

    public static int resId2131821321 = 2131821321;

    public static int resId2131821387 = 2131821387;

    public static int resId2131821444 = 2131821444;

    public static int resId2131820624 = 2131820624;

    public static int resId2131820685 = 2131820685;

    public static int resId2131820737 = 2131820737;

    public static int resId2131820792 = 2131820792;

    public static int resId2131820866 = 2131820866;

    public static int resId2131821044 = 2131821044;

    public static int resId2131821098 = 2131821098;

    public static int resId2131821151 = 2131821151;

    public static int resId2131821208 = 2131821208;

    public static int resId2131821265 = 2131821265;

    public static int resId2131821322 = 2131821322;

    public static int resId2131821388 = 2131821388;

    public static int resId2131821445 = 2131821445;

    public static int resId2131820625 = 2131820625;

    public static int resId2131820686 = 2131820686;

    public static int resId2131820738 = 2131820738;

    public static int resId2131820793 = 2131820793;

    public static int resId2131820867 = 2131820867;

    public static int resId2131821045 = 2131821045;

    public static int resId2131821099 = 2131821099;

    public static int resId2131821152 = 2131821152;

    public static int resId2131821209 = 2131821209;

    public static int resId2131821266 = 2131821266;

    /**
     * This value is five more than 2131821322 in the row above. 2131821327 − 2131820544 = 783,
     * which is entry 0x30F.
     */
    public static int resId2131821327 = 2131821327;

    public static int resId2131821389 = 2131821389;

    public static int resId2131821446 = 2131821446;

    public static int resId2131820626 = 2131820626;

    public static int resId2131820687 = 2131820687;

    public static int resId2131820739 = 2131820739;

    public static int resId2131820794 = 2131820794;

    public static int resId2131820868 = 2131820868;

    public static int resId2131821046 = 2131821046;

    public static int resId2131821100 = 2131821100;

    public static int resId2131821153 = 2131821153;

    public static int resId2131821210 = 2131821210;

    public static int resId2131821267 = 2131821267;

    public static int resId2131821328 = 2131821328;

    public static int resId2131821390 = 2131821390;

    public static int resId2131821447 = 2131821447;

    public static int resId2131820627 = 2131820627;

    public static int resId2131820688 = 2131820688;

    public static int resId2131820740 = 2131820740;

    public static int resId2131820795 = 2131820795;

    public static int resId2131820869 = 2131820869;

    public static int resId2131821047 = 2131821047;

    public static int resId2131821101 = 2131821101;

    public static int resId2131821154 = 2131821154;

    public static int resId2131821211 = 2131821211;

    public static int resId2131821268 = 2131821268;

    public static int resId2131821329 = 2131821329;

    public static int resId2131821392 = 2131821392;

    public static int resId2131821448 = 2131821448;

    public static int resId2131820628 = 2131820628;

    public static int resId2131820689 = 2131820689;

    public static int resId2131820741 = 2131820741;

    public static int resId2131820796 = 2131820796;

    /**
     * This position jumps again, from 2131820869 (entry 325) to 2131820922, and 2131820922 −
     * 2131820544 = 378, which is entry 0x17A. From here the position climbs by one per row until
     * the next break.
     */
    public static int resId2131820922 = 2131820922;

    public static int resId2131821048 = 2131821048;

    public static int resId2131821102 = 2131821102;

    public static int resId2131821155 = 2131821155;

    public static int resId2131821212 = 2131821212;

    public static int resId2131821269 = 2131821269;

    public static int resId2131821330 = 2131821330;

    public static int resId2131821393 = 2131821393;

    public static int resId2131821449 = 2131821449;

    public static int resId2131820629 = 2131820629;

    public static int resId2131820690 = 2131820690;

    public static int resId2131820742 = 2131820742;

    public static int resId2131820797 = 2131820797;

    public static int resId2131820923 = 2131820923;

    public static int resId2131821049 = 2131821049;

    public static int resId2131821103 = 2131821103;

    public static int resId2131821156 = 2131821156;

    public static int resId2131821213 = 2131821213;

    public static int resId2131821270 = 2131821270;

    public static int resId2131821331 = 2131821331;

    public static int resId2131821394 = 2131821394;

    public static int resId2131821450 = 2131821450;

    public static int resId2131820630 = 2131820630;

    public static int resId2131820691 = 2131820691;

    public static int resId2131820743 = 2131820743;

    public static int resId2131820798 = 2131820798;

    public static int resId2131820924 = 2131820924;

    public static int resId2131821050 = 2131821050;

    public static int resId2131821104 = 2131821104;

    public static int resId2131821157 = 2131821157;

    public static int resId2131821214 = 2131821214;

    public static int resId2131821271 = 2131821271;

    public static int resId2131821332 = 2131821332;

    public static int resId2131821395 = 2131821395;

    /**
     * 2131821451 − 2131820544 = 907, the highest entry in the block. It is also the last field of
     * a thirteen-field row, and the position it ends began at 2131821436 in the first row.
     */
    public static int resId2131821451 = 2131821451;

    /**
     * From this row on the rows hold twelve fields, because the position that ran from 2131821436
     * to 2131821451 has no further values. This row therefore ends at resId2131821396.
     */
    public static int resId2131820631 = 2131820631;

    public static int resId2131820692 = 2131820692;

    public static int resId2131820744 = 2131820744;

    public static int resId2131820799 = 2131820799;

    public static int resId2131820925 = 2131820925;

    public static int resId2131821051 = 2131821051;

    public static int resId2131821105 = 2131821105;

    public static int resId2131821158 = 2131821158;

    public static int resId2131821215 = 2131821215;

    /**
     * 2131821273 is two more than 2131821271 in the row above. 2131821273 − 2131820544 = 729,
     * which is entry 0x2D9.
     */
    public static int resId2131821273 = 2131821273;

    public static int resId2131821333 = 2131821333;

    public static int resId2131821396 = 2131821396;

    public static int resId2131820632 = 2131820632;

    public static int resId2131820693 = 2131820693;

    public static int resId2131820745 = 2131820745;

    public static int resId2131820800 = 2131820800;

    public static int resId2131820926 = 2131820926;

    public static int resId2131821052 = 2131821052;

    public static int resId2131821106 = 2131821106;

    public static int resId2131821159 = 2131821159;

    public static int resId2131821216 = 2131821216;

    public static int resId2131821276 = 2131821276;

    public static int resId2131821334 = 2131821334;

    public static int resId2131821397 = 2131821397;

    public static int resId2131820633 = 2131820633;

    public static int resId2131820694 = 2131820694;

    public static int resId2131820746 = 2131820746;

    public static int resId2131820801 = 2131820801;

    public static int resId2131820929 = 2131820929;

    public static int resId2131821053 = 2131821053;

    public static int resId2131821107 = 2131821107;

    public static int resId2131821160 = 2131821160;

    public static int resId2131821217 = 2131821217;

    public static int resId2131821277 = 2131821277;

    public static int resId2131821335 = 2131821335;

    public static int resId2131821398 = 2131821398;

    public static int resId2131820634 = 2131820634;

    public static int resId2131820695 = 2131820695;

    public static int resId2131820747 = 2131820747;

    public static int resId2131820802 = 2131820802;

    public static int resId2131820930 = 2131820930;

    public static int resId2131821054 = 2131821054;

    public static int resId2131821108 = 2131821108;

    public static int resId2131821161 = 2131821161;

    public static int resId2131821218 = 2131821218;

    public static int resId2131821278 = 2131821278;

    public static int resId2131821336 = 2131821336;

    public static int resId2131821399 = 2131821399;

    public static int resId2131820635 = 2131820635;

    public static int resId2131820696 = 2131820696;

    public static int resId2131820748 = 2131820748;

    public static int resId2131820803 = 2131820803;

    public static int resId2131820931 = 2131820931;

    public static int resId2131821055 = 2131821055;

    public static int resId2131821109 = 2131821109;

    public static int resId2131821162 = 2131821162;

    public static int resId2131821219 = 2131821219;

    public static int resId2131821279 = 2131821279;

    public static int resId2131821337 = 2131821337;

    public static int resId2131821400 = 2131821400;

    public static int resId2131820636 = 2131820636;

    public static int resId2131820697 = 2131820697;

    public static int resId2131820749 = 2131820749;

    public static int resId2131820804 = 2131820804;

    public static int resId2131820932 = 2131820932;

    public static int resId2131821056 = 2131821056;

    public static int resId2131821110 = 2131821110;

    public static int resId2131821163 = 2131821163;

    public static int resId2131821220 = 2131821220;

    public static int resId2131821280 = 2131821280;

    public static int resId2131821339 = 2131821339;

    public static int resId2131821402 = 2131821402;

    public static int resId2131820637 = 2131820637;

    public static int resId2131820698 = 2131820698;

    public static int resId2131820750 = 2131820750;

    public static int resId2131820805 = 2131820805;

    public static int resId2131820933 = 2131820933;

    public static int resId2131821057 = 2131821057;

    public static int resId2131821111 = 2131821111;

    public static int resId2131821164 = 2131821164;

    public static int resId2131821221 = 2131821221;

    public static int resId2131821281 = 2131821281;

    public static int resId2131821340 = 2131821340;

    public static int resId2131821403 = 2131821403;

    public static int resId2131820638 = 2131820638;

    public static int resId2131820699 = 2131820699;

    /**
     * 2131820752 is two more than 2131820750 in the row above. 2131820752 − 2131820544 = 208,
     * which is entry 0xD0.
     */
    public static int resId2131820752 = 2131820752;

    public static int resId2131820806 = 2131820806;

    public static int resId2131820934 = 2131820934;

    public static int resId2131821058 = 2131821058;

    public static int resId2131821112 = 2131821112;

    public static int resId2131821166 = 2131821166;

    public static int resId2131821222 = 2131821222;

    public static int resId2131821282 = 2131821282;

    public static int resId2131821341 = 2131821341;

    public static int resId2131821404 = 2131821404;

    public static int resId2131820639 = 2131820639;

    public static int resId2131820700 = 2131820700;

    public static int resId2131820754 = 2131820754;

    public static int resId2131820807 = 2131820807;

    public static int resId2131820935 = 2131820935;

    public static int resId2131821059 = 2131821059;

    public static int resId2131821113 = 2131821113;

    public static int resId2131821167 = 2131821167;

    public static int resId2131821224 = 2131821224;

    public static int resId2131821283 = 2131821283;

    public static int resId2131821342 = 2131821342;

    public static int resId2131821405 = 2131821405;

    public static int resId2131820640 = 2131820640;

    public static int resId2131820701 = 2131820701;

    public static int resId2131820755 = 2131820755;

    public static int resId2131820808 = 2131820808;

    public static int resId2131820936 = 2131820936;

    public static int resId2131821060 = 2131821060;

    public static int resId2131821114 = 2131821114;

    public static int resId2131821168 = 2131821168;

    public static int resId2131821225 = 2131821225;

    public static int resId2131821284 = 2131821284;

    public static int resId2131821343 = 2131821343;

    public static int resId2131821406 = 2131821406;

    /**
     * This is the smallest value in the block: 2131820589 − 2131820544 = 45, which is entry 0x2D.
     * It opens a thirteen-field row again with a new first position that runs 2131820589,
     * 2131820590 and onward down the rows. Every earlier position now sits one place further
     * right.
     */
    public static int resId2131820589 = 2131820589;

    public static int resId2131820641 = 2131820641;

    public static int resId2131820702 = 2131820702;

    public static int resId2131820756 = 2131820756;

    public static int resId2131820809 = 2131820809;

    public static int resId2131820937 = 2131820937;

    public static int resId2131821061 = 2131821061;

    public static int resId2131821115 = 2131821115;

    /**
     * 2131821170 follows 2131821168 at the same position one row up, skipping 2131821169.
     * 2131821170 − 2131820544 = 626, which is entry 0x272.
     */
    public static int resId2131821170 = 2131821170;

    public static int resId2131821226 = 2131821226;

    public static int resId2131821285 = 2131821285;

    public static int resId2131821344 = 2131821344;

    public static int resId2131821407 = 2131821407;

    public static int resId2131820590 = 2131820590;

    public static int resId2131820642 = 2131820642;

    public static int resId2131820703 = 2131820703;

    public static int resId2131820757 = 2131820757;

    public static int resId2131820810 = 2131820810;

    /**
     * This position steps from 2131820937 (entry 393) to 2131820945. 2131820945 − 2131820544 =
     * 401, which is entry 0x191, a step of eight.
     */
    public static int resId2131820945 = 2131820945;

    public static int resId2131821062 = 2131821062;

    public static int resId2131821116 = 2131821116;

    public static int resId2131821171 = 2131821171;

    public static int resId2131821227 = 2131821227;

    public static int resId2131821286 = 2131821286;

    public static int resId2131821345 = 2131821345;

    public static int resId2131821408 = 2131821408;

    public static int resId2131820591 = 2131820591;

    public static int resId2131820643 = 2131820643;

    public static int resId2131820704 = 2131820704;

    public static int resId2131820758 = 2131820758;

    public static int resId2131820811 = 2131820811;

    public static int resId2131820946 = 2131820946;

    public static int resId2131821063 = 2131821063;

    public static int resId2131821117 = 2131821117;

    public static int resId2131821172 = 2131821172;

    public static int resId2131821228 = 2131821228;

    public static int resId2131821287 = 2131821287;

    public static int resId2131821346 = 2131821346;

    public static int resId2131821409 = 2131821409;

    public static int resId2131820592 = 2131820592;

    public static int resId2131820644 = 2131820644;

    public static int resId2131820705 = 2131820705;

    public static int resId2131820759 = 2131820759;

    public static int resId2131820812 = 2131820812;

    public static int resId2131820949 = 2131820949;

    public static int resId2131821064 = 2131821064;

    public static int resId2131821118 = 2131821118;

    public static int resId2131821173 = 2131821173;

    public static int resId2131821229 = 2131821229;

    public static int resId2131821288 = 2131821288;

    public static int resId2131821347 = 2131821347;

    public static int resId2131821410 = 2131821410;

    public static int resId2131820593 = 2131820593;

    public static int resId2131820645 = 2131820645;

    public static int resId2131820706 = 2131820706;

    public static int resId2131820760 = 2131820760;

    public static int resId2131820813 = 2131820813;

    public static int resId2131820950 = 2131820950;

    public static int resId2131821065 = 2131821065;

    public static int resId2131821119 = 2131821119;

    public static int resId2131821174 = 2131821174;

    public static int resId2131821230 = 2131821230;

    public static int resId2131821289 = 2131821289;

    public static int resId2131821348 = 2131821348;

    /**
     * 2131821412 is two more than 2131821410 in the row above. 2131821412 − 2131820544 = 868,
     * which is entry 0x364.
     */
    public static int resId2131821412 = 2131821412;

    public static int resId2131820594 = 2131820594;

    public static int resId2131820646 = 2131820646;

    public static int resId2131820707 = 2131820707;

    public static int resId2131820761 = 2131820761;

    public static int resId2131820814 = 2131820814;

    public static int resId2131820951 = 2131820951;

    public static int resId2131821066 = 2131821066;

    public static int resId2131821120 = 2131821120;

    public static int resId2131821175 = 2131821175;

    public static int resId2131821231 = 2131821231;

    public static int resId2131821290 = 2131821290;

    public static int resId2131821349 = 2131821349;

    public static int resId2131821413 = 2131821413;

    public static int resId2131820595 = 2131820595;

    public static int resId2131820647 = 2131820647;

    public static int resId2131820708 = 2131820708;

    public static int resId2131820762 = 2131820762;

    public static int resId2131820815 = 2131820815;

    public static int resId2131820952 = 2131820952;

    public static int resId2131821067 = 2131821067;

    public static int resId2131821121 = 2131821121;

    public static int resId2131821177 = 2131821177;

    public static int resId2131821232 = 2131821232;

    public static int resId2131821291 = 2131821291;

    public static int resId2131821350 = 2131821350;

    public static int resId2131821414 = 2131821414;

    public static int resId2131820596 = 2131820596;

    public static int resId2131820648 = 2131820648;

    public static int resId2131820709 = 2131820709;

    /**
     * 2131820764 is two more than 2131820762 in the row above. 2131820764 − 2131820544 = 220,
     * which is entry 0xDC.
     */
    public static int resId2131820764 = 2131820764;

    public static int resId2131820816 = 2131820816;

    public static int resId2131820953 = 2131820953;

    public static int resId2131821068 = 2131821068;

    public static int resId2131821122 = 2131821122;

    public static int resId2131821178 = 2131821178;

    public static int resId2131821233 = 2131821233;

    public static int resId2131821292 = 2131821292;

    public static int resId2131821351 = 2131821351;

    public static int resId2131821415 = 2131821415;

    public static int resId2131820597 = 2131820597;

    public static int resId2131820649 = 2131820649;

    public static int resId2131820710 = 2131820710;

    public static int resId2131820765 = 2131820765;

    public static int resId2131820817 = 2131820817;

    public static int resId2131820954 = 2131820954;

    public static int resId2131821069 = 2131821069;

    public static int resId2131821123 = 2131821123;

    public static int resId2131821180 = 2131821180;

    public static int resId2131821234 = 2131821234;

    public static int resId2131821293 = 2131821293;

    public static int resId2131821352 = 2131821352;

    public static int resId2131821416 = 2131821416;

    public static int resId2131820598 = 2131820598;

    public static int resId2131820650 = 2131820650;

    public static int resId2131820711 = 2131820711;

    public static int resId2131820766 = 2131820766;

    /**
     * 2131820822 is five more than 2131820817 in the row above. 2131820822 − 2131820544 = 278,
     * which is entry 0x116.
     */
    public static int resId2131820822 = 2131820822;

    public static int resId2131820955 = 2131820955;

    public static int resId2131821070 = 2131821070;

    public static int resId2131821124 = 2131821124;

    public static int resId2131821181 = 2131821181;

    public static int resId2131821235 = 2131821235;

    public static int resId2131821294 = 2131821294;

    public static int resId2131821353 = 2131821353;

    public static int resId2131821417 = 2131821417;

    public static int resId2131820599 = 2131820599;

    public static int resId2131820651 = 2131820651;

    public static int resId2131820712 = 2131820712;

    public static int resId2131820767 = 2131820767;

    public static int resId2131820823 = 2131820823;

    /**
     * This position jumps from 2131820955 to 2131821019, a step of 64, and 2131821019 − 2131820544
     * = 475, which is entry 0x1DB. It then climbs to 2131821034 in the last row, which is one less
     * than the 2131821035 that heads the next position in the first row.
     */
    public static int resId2131821019 = 2131821019;

    public static int resId2131821071 = 2131821071;

    public static int resId2131821125 = 2131821125;

    public static int resId2131821182 = 2131821182;

    public static int resId2131821236 = 2131821236;

    public static int resId2131821295 = 2131821295;

    public static int resId2131821354 = 2131821354;

    public static int resId2131821418 = 2131821418;

    public static int resId2131820600 = 2131820600;

    public static int resId2131820652 = 2131820652;

    public static int resId2131820713 = 2131820713;

    public static int resId2131820768 = 2131820768;

    public static int resId2131820824 = 2131820824;

    public static int resId2131821020 = 2131821020;

    public static int resId2131821072 = 2131821072;

    public static int resId2131821126 = 2131821126;

    public static int resId2131821183 = 2131821183;

    public static int resId2131821237 = 2131821237;

    public static int resId2131821296 = 2131821296;

    public static int resId2131821355 = 2131821355;

    public static int resId2131821419 = 2131821419;

    public static int resId2131820601 = 2131820601;

    public static int resId2131820653 = 2131820653;

    public static int resId2131820714 = 2131820714;

    public static int resId2131820769 = 2131820769;

    public static int resId2131820825 = 2131820825;

    public static int resId2131821021 = 2131821021;

    public static int resId2131821073 = 2131821073;

    public static int resId2131821127 = 2131821127;

    public static int resId2131821184 = 2131821184;

    public static int resId2131821238 = 2131821238;

    public static int resId2131821297 = 2131821297;

    public static int resId2131821356 = 2131821356;

    public static int resId2131821420 = 2131821420;

    public static int resId2131820602 = 2131820602;

    /**
     * This position steps from 2131820653 to 2131820663, and 2131820663 − 2131820544 = 119, which
     * is entry 0x77. It ends at 2131820675 in the last row, one less than the 2131820676 of the
     * first row.
     */
    public static int resId2131820663 = 2131820663;

    public static int resId2131820715 = 2131820715;

    public static int resId2131820770 = 2131820770;

    public static int resId2131820826 = 2131820826;

    public static int resId2131821022 = 2131821022;

    public static int resId2131821074 = 2131821074;

    public static int resId2131821128 = 2131821128;

    public static int resId2131821185 = 2131821185;

    public static int resId2131821239 = 2131821239;

    public static int resId2131821298 = 2131821298;

    public static int resId2131821357 = 2131821357;

    public static int resId2131821421 = 2131821421;

    public static int resId2131820603 = 2131820603;

    public static int resId2131820664 = 2131820664;

    public static int resId2131820716 = 2131820716;

    public static int resId2131820771 = 2131820771;

    public static int resId2131820827 = 2131820827;

    public static int resId2131821023 = 2131821023;

    public static int resId2131821075 = 2131821075;

    public static int resId2131821129 = 2131821129;

    public static int resId2131821186 = 2131821186;

    public static int resId2131821240 = 2131821240;

    public static int resId2131821299 = 2131821299;

    public static int resId2131821358 = 2131821358;

    public static int resId2131821422 = 2131821422;

    public static int resId2131820604 = 2131820604;

    public static int resId2131820665 = 2131820665;

    public static int resId2131820717 = 2131820717;

    public static int resId2131820772 = 2131820772;

    public static int resId2131820828 = 2131820828;

    public static int resId2131821024 = 2131821024;

    public static int resId2131821076 = 2131821076;

    public static int resId2131821130 = 2131821130;

    public static int resId2131821187 = 2131821187;

    public static int resId2131821241 = 2131821241;

    public static int resId2131821300 = 2131821300;

    public static int resId2131821359 = 2131821359;

    public static int resId2131821423 = 2131821423;

    public static int resId2131820605 = 2131820605;

    public static int resId2131820666 = 2131820666;

    public static int resId2131820718 = 2131820718;

    public static int resId2131820773 = 2131820773;

    public static int resId2131820829 = 2131820829;

    public static int resId2131821025 = 2131821025;

    /**
     * 2131821079 is three more than 2131821076 in the row above. 2131821079 − 2131820544 = 535,
     * which is entry 0x217. This position ends at 2131821088, one less than 2131821089 in the
     * first row.
     */
    public static int resId2131821079 = 2131821079;

    public static int resId2131821131 = 2131821131;

    public static int resId2131821188 = 2131821188;

    public static int resId2131821242 = 2131821242;

    /**
     * 2131821302 is two more than 2131821300 in the row above, and 2131821302 − 2131820544 = 758,
     * which is entry 0x2F6. This position ends at 2131821311, one less than 2131821312 in the
     * first row.
     */
    public static int resId2131821302 = 2131821302;

    public static int resId2131821360 = 2131821360;

    public static int resId2131821424 = 2131821424;

    public static int resId2131820606 = 2131820606;

    public static int resId2131820667 = 2131820667;

    public static int resId2131820719 = 2131820719;

    public static int resId2131820774 = 2131820774;

    public static int resId2131820830 = 2131820830;

    public static int resId2131821026 = 2131821026;

    public static int resId2131821080 = 2131821080;

    public static int resId2131821132 = 2131821132;

    /**
     * 2131821190 is two more than 2131821188 in the row above, and 2131821190 − 2131820544 = 646,
     * which is entry 0x286. This position ends at 2131821198, one less than 2131821199 in the
     * first row.
     */
    public static int resId2131821190 = 2131821190;

    public static int resId2131821243 = 2131821243;

    public static int resId2131821303 = 2131821303;

    public static int resId2131821361 = 2131821361;

    public static int resId2131821425 = 2131821425;

    public static int resId2131820607 = 2131820607;

    public static int resId2131820668 = 2131820668;

    public static int resId2131820720 = 2131820720;

    public static int resId2131820775 = 2131820775;

    public static int resId2131820831 = 2131820831;

    public static int resId2131821027 = 2131821027;

    public static int resId2131821081 = 2131821081;

    public static int resId2131821133 = 2131821133;

    public static int resId2131821191 = 2131821191;

    public static int resId2131821244 = 2131821244;

    public static int resId2131821304 = 2131821304;

    public static int resId2131821362 = 2131821362;

    public static int resId2131821426 = 2131821426;

    public static int resId2131820608 = 2131820608;

    public static int resId2131820669 = 2131820669;

    public static int resId2131820721 = 2131820721;

    public static int resId2131820776 = 2131820776;

    public static int resId2131820832 = 2131820832;

    public static int resId2131821028 = 2131821028;

    public static int resId2131821082 = 2131821082;

    public static int resId2131821134 = 2131821134;

    public static int resId2131821192 = 2131821192;

    public static int resId2131821245 = 2131821245;

    public static int resId2131821305 = 2131821305;

    public static int resId2131821363 = 2131821363;

    public static int resId2131821427 = 2131821427;

    public static int resId2131820609 = 2131820609;

    public static int resId2131820670 = 2131820670;

    public static int resId2131820722 = 2131820722;

    public static int resId2131820777 = 2131820777;

    /**
     * 2131820834 is two more than 2131820832 in the row above, and 2131820834 − 2131820544 = 290,
     * which is entry 0x122. This position ends at 2131820839, one less than 2131820840 in the
     * first row.
     */
    public static int resId2131820834 = 2131820834;

    public static int resId2131821029 = 2131821029;

    public static int resId2131821083 = 2131821083;

    public static int resId2131821135 = 2131821135;

    public static int resId2131821193 = 2131821193;

    public static int resId2131821246 = 2131821246;

    public static int resId2131821306 = 2131821306;

    public static int resId2131821364 = 2131821364;

    public static int resId2131821428 = 2131821428;

    public static int resId2131820610 = 2131820610;

    public static int resId2131820671 = 2131820671;

    public static int resId2131820723 = 2131820723;

    public static int resId2131820778 = 2131820778;

    public static int resId2131820835 = 2131820835;

    public static int resId2131821030 = 2131821030;

    public static int resId2131821084 = 2131821084;

    public static int resId2131821136 = 2131821136;

    public static int resId2131821194 = 2131821194;

    /**
     * 2131821249 is three more than 2131821246 in the row above, and 2131821249 − 2131820544 =
     * 705, which is entry 0x2C1. This position ends at 2131821253, one less than 2131821254 in the
     * first row.
     */
    public static int resId2131821249 = 2131821249;

    public static int resId2131821307 = 2131821307;

    public static int resId2131821365 = 2131821365;

    public static int resId2131821429 = 2131821429;

    public static int resId2131820611 = 2131820611;

    public static int resId2131820672 = 2131820672;

    public static int resId2131820724 = 2131820724;

    public static int resId2131820779 = 2131820779;

    public static int resId2131820836 = 2131820836;

    public static int resId2131821031 = 2131821031;

    public static int resId2131821085 = 2131821085;

    public static int resId2131821137 = 2131821137;

    public static int resId2131821195 = 2131821195;

    public static int resId2131821250 = 2131821250;

    public static int resId2131821308 = 2131821308;

    public static int resId2131821366 = 2131821366;

    public static int resId2131821430 = 2131821430;

    public static int resId2131820612 = 2131820612;

    public static int resId2131820673 = 2131820673;

    public static int resId2131820725 = 2131820725;

    public static int resId2131820780 = 2131820780;

    public static int resId2131820837 = 2131820837;

    public static int resId2131821032 = 2131821032;

    public static int resId2131821086 = 2131821086;

    public static int resId2131821138 = 2131821138;

    public static int resId2131821196 = 2131821196;

    public static int resId2131821251 = 2131821251;

    public static int resId2131821309 = 2131821309;

    /**
     * 2131821368 is two more than 2131821366 in the row above, and 2131821368 − 2131820544 = 824,
     * which is entry 0x338.
     */
    public static int resId2131821368 = 2131821368;

    public static int resId2131821431 = 2131821431;

    public static int resId2131820613 = 2131820613;

    public static int resId2131820674 = 2131820674;

    public static int resId2131820726 = 2131820726;

    public static int resId2131820781 = 2131820781;

    public static int resId2131820838 = 2131820838;

    public static int resId2131821033 = 2131821033;

    public static int resId2131821087 = 2131821087;

    public static int resId2131821139 = 2131821139;

    public static int resId2131821197 = 2131821197;

    public static int resId2131821252 = 2131821252;

    public static int resId2131821310 = 2131821310;

    /**
     * 2131821371 is three more than 2131821368 in the row above. 2131821371 − 2131820544 = 827,
     * which is entry 0x33B.
     */
    public static int resId2131821371 = 2131821371;

    public static int resId2131821432 = 2131821432;

    /**
     * This is the last row. Each of its thirteen values is exactly one less than the value in the
     * same place in the first row: 2131820614 against 2131820615, 2131820675 against 2131820676,
     * and so on through 2131821435 against 2131821436.
     */
    public static int resId2131820614 = 2131820614;

    public static int resId2131820675 = 2131820675;

    public static int resId2131820727 = 2131820727;

    public static int resId2131820782 = 2131820782;

    public static int resId2131820839 = 2131820839;

    public static int resId2131821034 = 2131821034;

    public static int resId2131821088 = 2131821088;

    public static int resId2131821140 = 2131821140;

    public static int resId2131821198 = 2131821198;

    public static int resId2131821253 = 2131821253;

    public static int resId2131821311 = 2131821311;

    /**
     * 2131821377 − 2131820544 = 833, which is entry 0x341. Its numeric neighbour, 2131821378
     * (entry 0x342), is declared near the top of the block, which shows again that adjacent ids
     * can sit far apart in the source.
     */
    public static int resId2131821377 = 2131821377;

    /**
     * The numeric block ends here. 2131821435 − 2131820544 = 891, which is entry 0x37B, one below
     * the 2131821436 that closes the first row.
     */
    public static int resId2131821435 = 2131821435;

    // Named ids, each pointing at its resource entry.

    public static int dialogConfirm = R.string.dialog_confirm;

    /**
     * dialogConfirm and dialogDismiss are not the same as confirmDialogConfirm and
     * confirmDialogDismiss further down. Those read other keys, confirm_dialog_confirm and
     * confirm_dialog_dismiss, so the similar names do not make them aliases.
     */
    public static int dialogDismiss = R.string.dialog_dismiss;

    public static int reactivateTitle = R.string.reactivate_title;

    public static int reactivateMessage = R.string.reactivate_message;

    public static int reactivateConfirm = R.string.reactivate_confirm;

    public static int phoneTitle = R.string.phone_title;

    public static int phoneHint = R.string.phone_hint;

    public static int sendingCode = R.string.sending_code;

    public static int cooldownMessage = R.string.cooldown_message;

    public static int sendCodeHint = R.string.send_code_hint;

    public static int codeInputDescription = R.string.code_input_description;

    public static int codeInstruction = R.string.code_instruction;

    public static int resendIn = R.string.resend_in;

    public static int resendNow = R.string.resend_now;

    public static int verifying = R.string.verifying;

    public static int didNotReceive = R.string.did_not_receive;

    public static int changePhone = R.string.change_phone;

    public static int countryPickerTitle = R.string.country_picker_title;

    public static int countrySearchHint = R.string.country_search_hint;

    /**
     * Two fields hold this entry: back here and d further down. They are separate non-final
     * fields, so reassigning one leaves the other as it was. backContentDescription reads a
     * different key, back_content_description.
     */
    public static int back = R.string.back;

    public static int googleLabel = R.string.google_label;

    public static int appleLabel = R.string.apple_label;

    public static int otpLabel = R.string.otp_label;

    /**
     * The upper-case names from AUTH_SKIP_BUTTON to AUTH_USER_TERMS are ordinary non-final fields
     * like the rest. The capital-letter style does not make them constants, and they can be
     * reassigned like any other field here.
     */
    public static int AUTH_SKIP_BUTTON = R.string.auth_skip_button;

    public static int AUTH_HERO_TITLE = R.string.auth_hero_title;

    public static int AUTH_TERMS_PREFIX = R.string.auth_terms_prefix;

    public static int AUTH_PRIVACY_POLICY = R.string.auth_privacy_policy;

    public static int AUTH_TERMS_JOIN = R.string.auth_terms_join;

    public static int AUTH_USER_TERMS = R.string.auth_user_terms;

    /**
     * Field names here use camelCase, snake_case and upper case. Some, like
     * generation_song_like_count_format, match their key exactly, while others rename it. Nothing
     * ties a field's name to its key, so the key, not the name, decides which resource a reader
     * gets.
     */
    public static int generation_song_like_count_format = R.string.generation_song_like_count_format;

    public static int generation_playlist_source = R.string.generation_playlist_source;

    public static int regenerateUnavailable = R.string.regenerate_unavailable;

    public static int regeneratePreparing = R.string.regenerate_preparing;

    /**
     * generationCompletedTitle and the later generationCompleteTitle differ by one letter and read
     * different keys, generation_completed_title and generation_complete_title. Editing one entry
     * does not change the other.
     */
    public static int generationCompletedTitle = R.string.generation_completed_title;

    public static int generationCompletedCount = R.string.generation_completed_count;

    /**
     * generationFailed is separate from generationFailedTitle, generationFailedText and
     * generationFailedSongNameFallback declared later. Each reads its own key, so a text change to
     * generation_failed affects only readers of this field.
     */
    public static int generationFailed = R.string.generation_failed;

    public static int untitledTrackNumbered = R.string.untitled_track_numbered;

    public static int defaultTrackSubtitle = R.string.default_track_subtitle;

    public static int defaultStyle = R.string.default_style;

    public static int noSuggestionAvailable = R.string.no_suggestion_available;

    public static int reference_song_title = R.string.reference_song_title;

    public static int recreate_unavailable = R.string.recreate_unavailable;

    public static int untitled_reference = R.string.untitled_reference;

    public static int my_work_artist = R.string.my_work_artist;

    public static int my_work_tag = R.string.my_work_tag;

    public static int queueItemLabel = R.string.queue_item_label;

    public static int lampa = R.string.lampa;

    public static int lyricsTooLong = R.string.lyrics_too_long;

    public static int lyricsGenerationFailed = R.string.lyrics_generation_failed;

    public static int generatingLineLabel = R.string.generating_line_label;

    public static int allReadToast = R.string.all_read_toast;

    public static int noUnreadToast = R.string.no_unread_toast;

    public static int messageCenterTitle = R.string.message_center_title;

    public static int viewDetails = R.string.view_details;

    public static int messagesEmptyText = R.string.messages_empty_text;

    public static int playAll = R.string.play_all;

    /**
     * emptyStateMessage, messagesEmptyText, emptyListText and emptyListTextAlternate each read
     * their own key, and none of them is an alias of another.
     */
    public static int emptyStateMessage = R.string.empty_state_message;

    public static int splashContentDescription = R.string.splash_content_description;

    public static int splashCaptionFirst = R.string.splash_caption_first;

    public static int splashCaptionSecond = R.string.splash_caption_second;

    public static int splashCaptionThird = R.string.splash_caption_third;

    public static int accountReactivationFailed = R.string.account_reactivation_failed;

    public static int appUpdateMessage = R.string.app_update_message;

    public static int googleSignInFailed = R.string.google_sign_in_failed;

    public static int appleSignInFailed = R.string.apple_sign_in_failed;

    /**
     * cancel and P0 both read R.string.cancel. leaveDialogCancel, cancel_exit and
     * cancelSubscription read other keys, so only the first two change together when this entry
     * changes.
     */
    public static int cancel = R.string.cancel;

    public static int loading = R.string.loading;

    /**
     * trendingIcon, newSongsIcon and forYouIcon read R.drawable rather than R.string, so they
     * identify drawables, not text. Each one sits next to the string field that holds its content
     * description.
     */
    public static int trendingIcon = R.drawable.trending_icon;

    public static int trendingContentDesc = R.string.trending_content_desc;

    public static int newSongsIcon = R.drawable.new_songs_icon;

    public static int newSongsContentDesc = R.string.new_songs_content_desc;

    public static int forYouIcon = R.drawable.for_you_icon;

    public static int forYouContentDesc = R.string.for_you_content_desc;

    public static int content_error_message = R.string.content_error_message;

    public static int content_retry = R.string.content_retry;

    public static int aboutIcpFiling = R.string.about_icp_filing;

    public static int aboutModelFiling = R.string.about_model_filing;

    public static int aboutRegistrationNotice = R.string.about_registration_notice;

    public static int settingsAboutTitle = R.string.settings_about_title;

    /**
     * Four fields hold R.string.app_name: appName here, then b, APP_NAME and app_name further
     * down. They start with equal values but are independent non-final fields, so a later
     * assignment to one does not carry over to the others.
     */
    public static int appName = R.string.app_name;

    public static int settingsAboutCurrentVersion = R.string.settings_about_current_version;

    public static int settingsAboutAppUpdate = R.string.settings_about_app_update;

    public static int settingsAboutNoUpdate = R.string.settings_about_no_update;

    /**
     * song_not_ready, song_unavailable and song_load_failed read three separate keys. Choosing
     * which one to show is up to whoever reads these fields.
     */
    public static int song_not_ready = R.string.song_not_ready;

    public static int creditsOrderTitle = R.string.credits_order_title;

    public static int paidAmountLine = R.string.paid_amount_line;

    public static int paidAtLine = R.string.paid_at_line;

    public static int orderNoLine = R.string.order_no_line;

    /**
     * retryLabel, content_retry and exploreRetryText read different keys: retry_label,
     * content_retry and explore_retry_text.
     */
    public static int retryLabel = R.string.retry_label;

    public static int orderManagementTitle = R.string.order_management_title;

    public static int retentionTitle = R.string.retention_title;

    public static int retentionCreditsPrefix = R.string.retention_credits_prefix;

    /**
     * creditsUnit and membership_credits_unit read separate keys, credits_unit and
     * membership_credits_unit, so their texts can differ.
     */
    public static int creditsUnit = R.string.credits_unit;

    public static int retentionSongsEstimate = R.string.retention_songs_estimate;

    public static int keepSubscription = R.string.keep_subscription;

    public static int cancelSubscription = R.string.cancel_subscription;

    /**
     * The six status fields read six separate keys. This class has no lookup from a status value
     * to one of them, so that choice, including when statusUnknown applies, rests with the reader.
     */
    public static int statusRunning = R.string.status_running;

    public static int statusCanceled = R.string.status_canceled;

    public static int statusExpired = R.string.status_expired;

    public static int statusQueued = R.string.status_queued;

    public static int statusDeferred = R.string.status_deferred;

    public static int statusUnknown = R.string.status_unknown;

    public static int nextChargeAmountLine = R.string.next_charge_amount_line;

    public static int nextChargeDateLine = R.string.next_charge_date_line;

    public static int effectiveDateLine = R.string.effective_date_line;

    public static int nextPeriodCreditsLine = R.string.next_period_credits_line;

    public static int expiryDateLine = R.string.expiry_date_line;

    public static int paymentChannelLine = R.string.payment_channel_line;

    public static int purchaseDateLine = R.string.purchase_date_line;

    /**
     * There are five channel fields, with channelOther as a separate key of its own. As with the
     * status fields, nothing here maps a payment channel to one of them.
     */
    public static int channelApple = R.string.channel_apple;

    public static int channelCard = R.string.channel_card;

    public static int channelGoogle = R.string.channel_google;

    public static int channelAlipay = R.string.channel_alipay;

    public static int channelOther = R.string.channel_other;

    public static int manageSubscriptionFallback = R.string.manage_subscription_fallback;

    /**
     * The audio_watermark_ fields, watermarkLabel, and c9 and b9 (settings_watermark_on and
     * settings_watermark_off) all read different keys. None of them stands in for another.
     */
    public static int audio_watermark_legal = R.string.audio_watermark_legal;

    public static int audio_watermark_title = R.string.audio_watermark_title;

    public static int audio_watermark_include = R.string.audio_watermark_include;

    public static int audio_watermark_save = R.string.audio_watermark_save;

    /**
     * credits_title_refreshing and credits_title are two separate keys. A reader that switches
     * between them picks the id itself.
     */
    public static int credits_title_refreshing = R.string.credits_title_refreshing;

    public static int credits_title = R.string.credits_title;

    public static int cd_close = R.string.cd_close;

    public static int credits_balance_label = R.string.credits_balance_label;

    public static int credits_plans_empty = R.string.credits_plans_empty;

    public static int credits_purchase_notice = R.string.credits_purchase_notice;

    public static int credits_purchase_confirm = R.string.credits_purchase_confirm;

    public static int membershipAgreementRequired = R.string.membership_agreement_required;

    public static int membershipPlansUnavailable = R.string.membership_plans_unavailable;

    public static int membershipPlanChangeBlocked = R.string.membership_plan_change_blocked;

    public static int membershipUpgrade = R.string.membership_upgrade;

    public static int membershipDowngrade = R.string.membership_downgrade;

    public static int membershipSubscribe = R.string.membership_subscribe;

    /**
     * promptEmpty reads prompt_empty. errorPromptEmpty further down reads error_prompt_empty, so
     * the two can show different texts.
     */
    public static int promptEmpty = R.string.prompt_empty;

    public static int instrumentalLyrics = R.string.instrumental_lyrics;

    public static int lyricsEmpty = R.string.lyrics_empty;

    /**
     * untitledSong and the later untitled_song both read R.string.untitled_song. They are separate
     * fields that start out equal.
     */
    public static int untitledSong = R.string.untitled_song;

    public static int songDetailsPromptText = R.string.song_details_prompt_text;

    public static int songDetailsGenreText = R.string.song_details_genre_text;

    public static int promptCopied = R.string.prompt_copied;

    public static int lyricsCopied = R.string.lyrics_copied;

    public static int promptBlockTitle = R.string.prompt_block_title;

    public static int lyricsBlockTitle = R.string.lyrics_block_title;

    public static int renameSheetTitle = R.string.rename_sheet_title;

    public static int renameSheetConfirm = R.string.rename_sheet_confirm;

    /**
     * These four settings_prefetch_sheet_ fields cover a title and three option labels, each under
     * its own key.
     */
    public static int settings_prefetch_sheet_title = R.string.settings_prefetch_sheet_title;

    public static int settings_prefetch_sheet_auto_label = R.string.settings_prefetch_sheet_auto_label;

    public static int settings_prefetch_sheet_always_label = R.string.settings_prefetch_sheet_always_label;

    public static int settings_prefetch_sheet_wifi_only_label = R.string.settings_prefetch_sheet_wifi_only_label;

    public static int learnMoreHtml = R.string.learn_more_html;

    public static int learnMoreTitle = R.string.learn_more_title;

    public static int downloadSheetTitle = R.string.download_sheet_title;

    public static int watermarkLabel = R.string.watermark_label;

    public static int learnMoreLink = R.string.learn_more_link;

    public static int downloadingLabel = R.string.downloading_label;

    public static int downloadSuccessFormat = R.string.download_success_format;

    public static int downloadFailedMessage = R.string.download_failed_message;

    public static int watermarkPreferenceFailedMessage = R.string.watermark_preference_failed_message;

    public static int downloadAction = R.string.download_action;

    public static int leaveDialogTitle = R.string.leave_dialog_title;

    public static int leaveDialogMessage = R.string.leave_dialog_message;

    public static int leaveDialogConfirm = R.string.leave_dialog_confirm;

    public static int leaveDialogCancel = R.string.leave_dialog_cancel;

    /**
     * download and downloadAction read different keys, download and download_action.
     */
    public static int download = R.string.download;

    /**
     * Many fields about dislikes read distinct keys: dislike, undoDislike, toast_disliked,
     * toast_dislike_removed, disliked_done, undisliked, dislike_failed, disliked,
     * dislikeFeedbackToast and dislikeRemovedToast. None of them is an alias of another.
     */
    public static int undoDislike = R.string.undo_dislike;

    public static int dislike = R.string.dislike;

    public static int unpublish = R.string.unpublish;

    public static int regenerate = R.string.regenerate;

    public static int rename = R.string.rename;

    /**
     * delete, deleteFailed, delete_failed and profile_delete_failed involve three keys.
     * deleteFailed and delete_failed share delete_failed, while delete and profile_delete_failed
     * each have their own.
     */
    public static int delete = R.string.delete;

    public static int membership_status_days_remaining = R.string.membership_status_days_remaining;

    public static int membership_status_active = R.string.membership_status_active;

    public static int membership_credits_recharge = R.string.membership_credits_recharge;

    public static int membership_contact = R.string.membership_contact;

    public static int membership_manage_subscription = R.string.membership_manage_subscription;

    public static int membership_upgrade_to_professional = R.string.membership_upgrade_to_professional;

    public static int membership_renewal_format = R.string.membership_renewal_format;

    public static int membership_duration_monthly = R.string.membership_duration_monthly;

    public static int membership_duration_yearly = R.string.membership_duration_yearly;

    public static int membership_expiry_format = R.string.membership_expiry_format;

    public static int membership_estimated_songs_format = R.string.membership_estimated_songs_format;

    public static int membership_credits_unit = R.string.membership_credits_unit;

    public static int membership_tier_badge_free = R.string.membership_tier_badge_free;

    public static int membership_tier_badge_paid = R.string.membership_tier_badge_paid;

    public static int membership_tier_standard = R.string.membership_tier_standard;

    public static int membership_tier_professional = R.string.membership_tier_professional;

    public static int membership_concurrency_format = R.string.membership_concurrency_format;

    public static int membership_offer_daily = R.string.membership_offer_daily;

    public static int membership_offer_priority_standard = R.string.membership_offer_priority_standard;

    public static int membership_offer_commercial = R.string.membership_offer_commercial;

    public static int membership_offer_priority_professional = R.string.membership_offer_priority_professional;

    public static int membership_offer_early_access = R.string.membership_offer_early_access;

    public static int membership_offer_mp3 = R.string.membership_offer_mp3;

    public static int membership_offer_wav = R.string.membership_offer_wav;

    /**
     * d reads the same entry as back, declared earlier. The two fields are separate, and
     * reassigning either one does not change the other.
     */
    public static int d = R.string.back;

    public static int H9 = R.string.settings_title;

    public static int c9 = R.string.settings_watermark_on;

    public static int b9 = R.string.settings_watermark_off;

    public static int q9 = R.string.settings_new_version;

    public static int W8 = R.string.settings_version_format;

    public static int R8 = R.string.settings_about_format;

    /**
     * b reads the same entry as appName, APP_NAME and app_name. It is a fourth independent copy of
     * that id.
     */
    public static int b = R.string.app_name;

    public static int consentCheckboxDescription = R.string.consent_checkbox_description;

    public static int agreementPrefix = R.string.agreement_prefix;

    public static int agreementSuffix = R.string.agreement_suffix;

    public static int agreementLink = R.string.agreement_link;

    public static int creditsLink = R.string.credits_link;

    public static int membershipBenefitDailyFirstPrefixFormatted = R.string.membership_benefit_daily_first_prefix_formatted;

    public static int membershipBenefitDailyFirstFormatted = R.string.membership_benefit_daily_first_formatted;

    public static int membershipBenefitDailyFormatted = R.string.membership_benefit_daily_formatted;

    public static int membershipBenefitConcurrencyFormatted = R.string.membership_benefit_concurrency_formatted;

    public static int membershipBenefitPriorityAccentFormatted = R.string.membership_benefit_priority_accent_formatted;

    public static int membershipBenefitPriorityFormatted = R.string.membership_benefit_priority_formatted;

    public static int membershipBenefitCommercialPrefixFormatted = R.string.membership_benefit_commercial_prefix_formatted;

    public static int membershipBenefitCommercialAccentFormatted = R.string.membership_benefit_commercial_accent_formatted;

    public static int membershipBenefitAudioFormatMultiple = R.string.membership_benefit_audio_format_multiple;

    public static int membershipBenefitEarlyAccessFormattedMultiple = R.string.membership_benefit_early_access_formatted_multiple;

    public static int Y8 = R.string.account_management_title;

    public static int X8 = R.string.account_management_hint;

    public static int j9 = R.string.account_management_current;

    public static int p9 = R.string.account_deactivated;

    public static int o9 = R.string.account_deactivate;

    public static int m9 = R.string.account_deactivate_dialog_title;

    public static int l9 = R.string.account_deactivate_dialog_message;

    public static int k9 = R.string.account_deactivate_confirm;

    /**
     * P0 reads the same entry as cancel declared earlier, and it is independent of that field once
     * initialized.
     */
    public static int P0 = R.string.cancel;

    public static int membership_period_yearly_name = R.string.membership_period_yearly_name;

    public static int membership_period_monthly_name = R.string.membership_period_monthly_name;

    public static int membership_discount_badge_label = R.string.membership_discount_badge_label;

    public static int membership_period_monthly_fmt = R.string.membership_period_monthly_fmt;

    public static int membershipContactTitle = R.string.membership_contact_title;

    public static int membershipContactJoin = R.string.membership_contact_join;

    public static int membershipContactBack = R.string.membership_contact_back;

    public static int membershipContactTopBarTitle = R.string.membership_contact_top_bar_title;

    public static int membershipContactQrDescription = R.string.membership_contact_qr_description;

    public static int membershipContactQrCaption = R.string.membership_contact_qr_caption;

    public static int batch_selection_limit = R.string.batch_selection_limit;

    /**
     * APP_NAME is the third of the four fields that hold R.string.app_name. The upper-case name
     * does not make it final.
     */
    public static int APP_NAME = R.string.app_name;

    public static int notification_permission_title = R.string.notification_permission_title;

    public static int notification_permission_reason = R.string.notification_permission_reason;

    public static int notification_permission_open_settings = R.string.notification_permission_open_settings;

    public static int notification_permission_dismiss = R.string.notification_permission_dismiss;

    public static int notification_permission_never_remind = R.string.notification_permission_never_remind;

    public static int publish_success_banner_action = R.string.publish_success_banner_action;

    public static int publish_success_banner_dismiss = R.string.publish_success_banner_dismiss;

    /**
     * generationStartedTitle and generationStartedAction read keys separate from generationStarted
     * further down. generationCompletedAction pairs with generationCompletedTitle, not with
     * generationCompleteTitle.
     */
    public static int generationStartedTitle = R.string.generation_started_title;

    public static int generationStartedAction = R.string.generation_started_action;

    public static int generationCompletedAction = R.string.generation_completed_action;

    public static int actionFailed = R.string.action_failed;

    public static int signedOut = R.string.signed_out;

    public static int x6 = R.string.queue_title;

    /**
     * u6, w6 and v6 read the same three keys as playback_mode_sequential, playback_mode_shuffle
     * and playback_mode_repeat_one below. The loopModeOne, loopModeTwo and loopModeDefault fields
     * read other keys.
     */
    public static int u6 = R.string.playback_mode_sequential;

    public static int w6 = R.string.playback_mode_shuffle;

    public static int v6 = R.string.playback_mode_repeat_one;

    public static int W0 = R.string.now_playing;

    public static int X0 = R.string.paused;

    public static int queue_song_subtitle = R.string.queue_song_subtitle;

    public static int playback_network_unavailable = R.string.playback_network_unavailable;

    public static int song_play_count = R.string.song_play_count;

    public static int playlist_song_subtitle = R.string.playlist_song_subtitle;

    public static int song_load_failed = R.string.song_load_failed;

    /**
     * This field holds the same id as untitledSong declared earlier. Changing the untitled_song
     * entry changes what both show.
     */
    public static int untitled_song = R.string.untitled_song;

    public static int default_artist_name = R.string.default_artist_name;

    /**
     * playback_mode_sequential, playback_mode_shuffle and playback_mode_repeat_one repeat the ids
     * held by u6, w6 and v6 above. Each pair starts equal but is two separate fields.
     */
    public static int playback_mode_sequential = R.string.playback_mode_sequential;

    public static int playback_mode_shuffle = R.string.playback_mode_shuffle;

    public static int playback_mode_repeat_one = R.string.playback_mode_repeat_one;

    public static int feed_item_title = R.string.feed_item_title;

    /**
     * Each error field reads its own key. This class does not map exceptions, status codes or
     * messages onto them.
     */
    public static int errorNetwork = R.string.error_network;

    public static int errorUnauthorized = R.string.error_unauthorized;

    public static int errorHttp = R.string.error_http;

    public static int errorRequestFailedCode = R.string.error_request_failed_code;

    public static int errorUnknown = R.string.error_unknown;

    public static int errorGenericValidation = R.string.error_generic_validation;

    public static int errorPhoneRequired = R.string.error_phone_required;

    public static int errorPhoneInvalid = R.string.error_phone_invalid;

    public static int errorOtpRequired = R.string.error_otp_required;

    public static int errorOtpRequestFirst = R.string.error_otp_request_first;

    public static int errorPromptEmpty = R.string.error_prompt_empty;

    public static int errorReportNotAccepted = R.string.error_report_not_accepted;

    public static int errorCreateContentAuditIp = R.string.error_create_content_audit_ip;

    public static int errorCreateContentSensitive = R.string.error_create_content_sensitive;

    public static int errorCreateRequestFailed = R.string.error_create_request_failed;

    public static int errorCreateCreditsInsufficient = R.string.error_create_credits_insufficient;

    public static int errorCreateConcurrencyLimit = R.string.error_create_concurrency_limit;

    public static int errorCreateReferenceLimit = R.string.error_create_reference_limit;

    public static int errorCreateBatchSizeLimit = R.string.error_create_batch_size_limit;

    public static int errorCreateCheckInput = R.string.error_create_check_input;

    public static int errorCreateSubmitGeneric = R.string.error_create_submit_generic;

    /**
     * linkCopied, web_link_copied and groupLinkCopied read three different keys, so each place
     * that copies a link can have its own text.
     */
    public static int linkCopied = R.string.link_copied;

    public static int shareMissingSongId = R.string.share_missing_song_id;

    public static int shareCreatingLink = R.string.share_creating_link;

    public static int shareLoginRequired = R.string.share_login_required;

    public static int shareLinkFailed = R.string.share_link_failed;

    /**
     * shareCompleted, shareCancelled and shareFailed read keys separate from share_result_success,
     * share_result_cancelled and share_result_failed further down. The two sets can differ in
     * text.
     */
    public static int shareCompleted = R.string.share_completed;

    public static int shareCancelled = R.string.share_cancelled;

    public static int shareBusy = R.string.share_busy;

    public static int shareFailed = R.string.share_failed;

    public static int shareTitleFallback = R.string.share_title_fallback;

    public static int shareTextWithLink = R.string.share_text_with_link;

    public static int pushDefaultTitle = R.string.push_default_title;

    public static int generationFailedSongNameFallback = R.string.generation_failed_song_name_fallback;

    public static int generationCompleteSongNameFallback = R.string.generation_complete_song_name_fallback;

    /**
     * generationFailedTitle and generationCompleteTitle read keys separate from generationFailed
     * and generationCompletedTitle above.
     */
    public static int generationFailedTitle = R.string.generation_failed_title;

    public static int generationCompleteTitle = R.string.generation_complete_title;

    public static int generationFailedText = R.string.generation_failed_text;

    public static int generationCompleteText = R.string.generation_complete_text;

    public static int pushChannelName = R.string.push_channel_name;

    /**
     * The five report-reason fields read five separate keys. There is no list or order of them in
     * this class beyond their declaration order.
     */
    public static int reportReasonInappropriate = R.string.report_reason_inappropriate;

    public static int reportReasonSpam = R.string.report_reason_spam;

    public static int reportReasonIntellectualProperty = R.string.report_reason_intellectual_property;

    public static int reportReasonSelfPromotion = R.string.report_reason_self_promotion;

    public static int reportReasonOther = R.string.report_reason_other;

    public static int commentReportTitle = R.string.comment_report_title;

    public static int commentReportClose = R.string.comment_report_close;

    public static int commentReportDetailPlaceholder = R.string.comment_report_detail_placeholder;

    public static int commentReportSubmit = R.string.comment_report_submit;

    public static int commentReportSucceededMessage = R.string.comment_report_succeeded_message;

    public static int commentReportSubmittedMessage = R.string.comment_report_submitted_message;

    public static int toast_disliked = R.string.toast_disliked;

    public static int toast_dislike_removed = R.string.toast_dislike_removed;

    public static int toast_save_failed = R.string.toast_save_failed;

    public static int reply_play_count_subtitle = R.string.reply_play_count_subtitle;

    public static int community_replies = R.string.community_replies;

    public static int toast_login_needed = R.string.toast_login_needed;

    public static int defaultUserName = R.string.default_user_name;

    /**
     * justNow, minutesAgo, hoursAgo, daysAgo and monthsAgo read separate keys. The cut-offs that
     * choose between them are not set here.
     */
    public static int justNow = R.string.just_now;

    public static int minutesAgo = R.string.minutes_ago;

    public static int hoursAgo = R.string.hours_ago;

    public static int daysAgo = R.string.days_ago;

    public static int monthsAgo = R.string.months_ago;

    public static int blockUser = R.string.block_user;

    public static int blockUserHint = R.string.block_user_hint;

    public static int repliesLoadFailed = R.string.replies_load_failed;

    public static int likeFailed = R.string.like_failed;

    /**
     * deleteFailed and the later delete_failed both read R.string.delete_failed. They are two
     * independent fields with the same starting value.
     */
    public static int deleteFailed = R.string.delete_failed;

    public static int currentUserName = R.string.current_user_name;

    public static int loginRequired = R.string.login_required;

    public static int commentFailed = R.string.comment_failed;

    public static int replyFailed = R.string.reply_failed;

    /**
     * SaveFailed reads save_failed, which is separate from the toast_save_failed key read by
     * toast_save_failed above. The initial capital letter does not make the field final.
     */
    public static int SaveFailed = R.string.save_failed;

    public static int SavedToCollection = R.string.saved_to_collection;

    public static int RemovedFromCollection = R.string.removed_from_collection;

    /**
     * app_name is the fourth field holding R.string.app_name, alongside appName, b and APP_NAME.
     */
    public static int app_name = R.string.app_name;

    public static int web_link_copied = R.string.web_link_copied;

    public static int web_share_chooser_title = R.string.web_share_chooser_title;

    /**
     * share_result_success, share_result_cancelled and share_result_failed read their own keys,
     * not the share_completed, share_cancelled and share_failed keys used by the earlier share
     * fields.
     */
    public static int share_result_success = R.string.share_result_success;

    public static int share_result_cancelled = R.string.share_result_cancelled;

    public static int share_result_failed = R.string.share_result_failed;

    public static int backContentDescription = R.string.back_content_description;

    public static int loadFailedText = R.string.load_failed_text;

    public static int added_to_profile = R.string.added_to_profile;

    public static int saved_short = R.string.saved_short;

    public static int collect_failed = R.string.collect_failed;

    public static int disliked_done = R.string.disliked_done;

    public static int undisliked = R.string.undisliked;

    public static int dislike_failed = R.string.dislike_failed;

    public static int deleted = R.string.deleted;

    /**
     * delete_failed holds the same id as deleteFailed declared earlier. A change to the
     * delete_failed entry shows through both.
     */
    public static int delete_failed = R.string.delete_failed;

    public static int unpublish_failed = R.string.unpublish_failed;

    public static int unpublished = R.string.unpublished;

    public static int already_public = R.string.already_public;

    public static int publish_reviewing = R.string.publish_reviewing;

    public static int publish_failed = R.string.publish_failed;

    public static int my_works = R.string.my_works;
    // (h7) the edit-profile screen
    public static int edit_profile_title = R.string.edit_profile_title;
    public static int edit_profile_nickname = R.string.edit_profile_nickname;
    public static int edit_profile_nickname_hint = R.string.edit_profile_nickname_hint;
    public static int edit_profile_change_avatar = R.string.edit_profile_change_avatar;
    public static int edit_profile_save = R.string.edit_profile_save;
    public static int edit_profile_avatar_updated = R.string.edit_profile_avatar_updated;
    public static int edit_profile_avatar_failed = R.string.edit_profile_avatar_failed;
    public static int mine_tab_published = R.string.mine_tab_published;
    public static int mine_batch_manage = R.string.mine_batch_manage;
    public static int mine_batch_select = R.string.mine_batch_select;

    /**
     * SONG_SECONDARY_TEXT is an ordinary non-final field despite its upper-case name.
     */
    public static int SONG_SECONDARY_TEXT = R.string.song_secondary_text;

    /**
     * profile_delete_failed and profile_delete_success read keys separate from deleteFailed and
     * deleted.
     */
    public static int profile_delete_failed = R.string.profile_delete_failed;

    public static int profile_delete_success = R.string.profile_delete_success;

    public static int profile_work_load_failed = R.string.profile_work_load_failed;

    public static int create_published_rollback = R.string.create_published_rollback;

    public static int profile_remove_success = R.string.profile_remove_success;

    public static int create_title_update_failed = R.string.create_title_update_failed;

    public static int ideaEmpty = R.string.idea_empty;

    public static int ideaError = R.string.idea_error;

    public static int ideaLoading = R.string.idea_loading;

    public static int lyricsError = R.string.lyrics_error;

    public static int lyricsLoading = R.string.lyrics_loading;

    public static int titleDuration = R.string.title_duration;

    public static int titleIdea = R.string.title_idea;

    public static int titleLyrics = R.string.title_lyrics;

    public static int ideaInfo = R.string.idea_info;

    public static int lyricsInfo = R.string.lyrics_info;

    /**
     * loopModeOne, loopModeTwo and loopModeDefault read loop_mode_ keys, separate from the
     * playback_mode_ keys read by u6, w6, v6 and their named copies.
     */
    public static int loopModeOne = R.string.loop_mode_one;

    public static int loopModeTwo = R.string.loop_mode_two;

    public static int loopModeDefault = R.string.loop_mode_default;

    public static int previous = R.string.previous;

    public static int pause = R.string.pause;

    public static int play = R.string.play;

    public static int next = R.string.next;

    public static int queue = R.string.queue;

    /**
     * playNext reads play_next, while playlistPlayNextToast further down reads
     * playlist_play_next_toast, so the action label and its toast are separate entries.
     */
    public static int playNext = R.string.play_next;

    public static int disliked = R.string.disliked;

    public static int report = R.string.report;

    public static int favorite = R.string.favorite;

    public static int like = R.string.like;

    public static int recreate = R.string.recreate;

    public static int reference = R.string.reference;

    public static int exploreMusicTitle = R.string.explore_music_title;

    public static int song_unavailable = R.string.song_unavailable;

    public static int offlineBatchMutationLoading = R.string.offline_batch_mutation_loading;

    public static int batchMutationLoading = R.string.batch_mutation_loading;

    public static int publishedBatchMutationSucceeded = R.string.published_batch_mutation_succeeded;

    public static int batchMutationSucceeded = R.string.batch_mutation_succeeded;

    public static int publishedBatchMutationFailed = R.string.published_batch_mutation_failed;

    public static int batchMutationFailed = R.string.batch_mutation_failed;

    public static int batchMutationPartial = R.string.batch_mutation_partial;

    public static int homeListCaption = R.string.home_list_caption;

    public static int queueDescription = R.string.queue_description;

    public static int tabHome = R.string.tab_home;

    public static int tabCreate = R.string.tab_create;

    public static int tabMe = R.string.tab_me;

    /**
     * generationStarted reads generation_started, separate from generation_started_title and
     * generation_started_action.
     */
    public static int generationStarted = R.string.generation_started;

    public static int playlistActionLike = R.string.playlist_action_like;

    public static int playlistActionRecreate = R.string.playlist_action_recreate;

    public static int playlistActionReference = R.string.playlist_action_reference;

    public static int referenceIconDescription = R.string.reference_icon_description;

    public static int playlistPlayNextToast = R.string.playlist_play_next_toast;

    public static int exploreLoadingText = R.string.explore_loading_text;

    public static int exploreEmptyText = R.string.explore_empty_text;

    public static int exploreRetryText = R.string.explore_retry_text;

    public static int exploreTagsTitle = R.string.explore_tags_title;

    public static int profileNoteText = R.string.profile_note_text;

    public static int profileInfoText = R.string.profile_info_text;

    public static int profileCaptionText = R.string.profile_caption_text;

    public static int profileDividerText = R.string.profile_divider_text;

    public static int sessionExpiredMessage = R.string.session_expired_message;

    public static int subscriptionManagementOpenFailed = R.string.subscription_management_open_failed;

    public static int unpublishLoadingToast = R.string.unpublish_loading_toast;

    public static int dislikeFeedbackToast = R.string.dislike_feedback_toast;

    public static int dislikeRemovedToast = R.string.dislike_removed_toast;

    public static int renameSuccessToast = R.string.rename_success_toast;

    public static int update_downloading_percent = R.string.update_downloading_percent;

    public static int update_downloading = R.string.update_downloading;

    public static int update_downloaded = R.string.update_downloaded;

    public static int update_download_failed = R.string.update_download_failed;

    public static int update_status_idle = R.string.update_status_idle;

    public static int playlist_empty = R.string.playlist_empty;

    public static int explorePopularTitle = R.string.explore_popular_title;

    public static int explorePlaylistsTitle = R.string.explore_playlists_title;

    public static int groupLinkCopied = R.string.group_link_copied;

    public static int likedDescription = R.string.liked_description;

    public static int notLikedDescription = R.string.not_liked_description;

    public static int replyLabel = R.string.reply_label;

    public static int comments_count = R.string.comments_count;

    public static int close_comments = R.string.close_comments;

    public static int commentToastLabel = R.string.comment_toast_label;

    /**
     * confirmDialogTitle, confirmDialogConfirm and confirmDialogDismiss use confirm_dialog_ keys,
     * separate from dialogConfirm and dialogDismiss at the start of the named fields.
     */
    public static int confirmDialogTitle = R.string.confirm_dialog_title;

    public static int confirmDialogConfirm = R.string.confirm_dialog_confirm;

    public static int confirmDialogDismiss = R.string.confirm_dialog_dismiss;

    public static int emptyListTextAlternate = R.string.empty_list_text_alternate;

    public static int emptyListText = R.string.empty_list_text;

    public static int T9 = R.string.close;

    public static int X9 = R.string.share_to;

    public static int U9 = R.string.copy_link;

    public static int V9 = R.string.more;

    public static int privacy_consent_body = R.string.privacy_consent_body;

    public static int privacy_exit_notice = R.string.privacy_exit_notice;

    public static int privacy_consent_title = R.string.privacy_consent_title;

    public static int agree_and_continue = R.string.agree_and_continue;

    public static int disagree_and_exit = R.string.disagree_and_exit;

    public static int cancel_exit = R.string.cancel_exit;

    // (h8) the creation result screen's actions
    public static int creationResultEditAgain = R.string.creation_result_edit_again;
    public static int creationResultPublish = R.string.creation_result_publish;
    /**
     * Unlike the fields around it, which read creation_result_ keys, this one reads the plain
     * share key. A text change to that entry therefore shows under this name as well.
     */
    public static int creationResultShare = R.string.share;
    // (h8) the lyrics editor screen
    public static int lyricsEditorDone = R.string.lyrics_editor_done;
    public static int lyricsEditorUndo = R.string.lyrics_editor_undo;
    public static int lyricsEditorRedo = R.string.lyrics_editor_redo;
    public static int lyricsEditorAi = R.string.lyrics_editor_ai;
    public static int lyricsEditorQuitTitle = R.string.lyrics_editor_quit_title;
    public static int lyricsEditorDiscard = R.string.lyrics_editor_discard;
    public static int lyricsEditorReplaceTitle = R.string.lyrics_editor_replace_title;
    public static int lyricsEditorReplace = R.string.lyrics_editor_replace;
    public static int lyricsEditorDeleteTitle = R.string.lyrics_editor_delete_title;
    public static int lyricsEditorDelete = R.string.lyrics_editor_delete;

    /** String ids grouped by the screen that reads them. */
    public static final class StringResId
    {
        /**
         * This field lives in its own nested class, so it is read as
         * ResourceIds.StringResId.openLinkFailed. Initializing ResourceIds does not initialize
         * StringResId, and the reverse is also true, so this initializer runs on the nested
         * class's own first use. The nested class is final, but the field is not.
         */
        public static int openLinkFailed = R.string.open_link_failed;
    }
}
