package com.android.inkako

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers every cast below. Generic arguments of a function type cannot be checked
 * at runtime, so each cast verifies only the raw Function2 or Function3 interface. The receiver
 * and parameter types are trusted as written.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMainActivityKt {
    /**
     * The first argument is the group key under which this block's content is recorded in the
     * composition. If a key changes, an existing composition treats the content as a new group and
     * drops anything remembered inside it. The keys here are all distinct, and each must stay
     * paired with its block. The false flag makes the instance untracked: it does not record which
     * scopes invoked it. That is enough here because the block is fixed once at construction. The
     * RowScope receiver limits this field to slots that supply a RowScope, such as Row content.
     * The trailing Composer and Int are the calling convention every composable takes, with the
     * Int carrying the caller's change flags.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2081827756, false, MainActivityLambda1
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the plain form, with no receiver, only the Composer and the change-flags Int. It
     * fits slots that take ordinary composable content. The instance returned by
     * composableLambdaInstance implements composable function interfaces of several arities, and
     * the cast picks the one matching the slot.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        850466501, false, MainActivityLambda54
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1161857572, false, MainActivityLambda65
    ) as Function2<Composer, Int, Unit>

    /**
     * The block is handed over untyped. If its arity or receiver does not match the declared type,
     * nothing fails here. The mismatch shows up as a ClassCastException the first time the lambda
     * is invoked. Keep each field's declared type in step with the block it wraps.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1057828712, false, MainActivityLambda76
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -297813586, false, MainActivityLambda87
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1396481095, false, MainActivityLambda98
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1787135515, false, MainActivityLambda109
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1441995614, false, MainActivityLambda120
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1295533534, false, MainActivityLambda131
    ) as Function2<Composer, Int, Unit>

    /**
     * Field numbers and block numbers do not line up. For example, lambda_10 wraps
     * MainActivityLambda2, and lambda_100 wraps MainActivityLambda3. Look a field up by the block
     * it names, not by its number. Reordering or renaming fields is harmless as long as each key
     * stays with its own block.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -988102555, false, MainActivityLambda2
    ) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -872665397, false, MainActivityLambda13
    ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1784238002, false, MainActivityLambda24
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1152557385, false, MainActivityLambda35
    ) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1289981258, false, MainActivityLambda46
    ) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2146454849, false, MainActivityLambda49
    ) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -42163175, false, MainActivityLambda50
    ) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -953735780, false, MainActivityLambda51
    ) as Function2<Composer, Int, Unit>

    /**
     * The ColumnScope receiver makes this field usable only where the slot supplies a ColumnScope,
     * such as Column content. Passing it to a RowScope slot does not compile, since the receiver
     * types differ.
     */
    internal val lambda_18: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        683592250, false, MainActivityLambda52
    ) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_19: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        639917169, false, MainActivityLambda53
    ) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1582688145, false, MainActivityLambda55
    ) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1100312230, false, MainActivityLambda56
    ) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -174611325, false, MainActivityLambda57
    ) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        439841290, false, MainActivityLambda58
    ) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1667599219, false, MainActivityLambda59
    ) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1818702198, false, MainActivityLambda60
    ) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1403906006, false, MainActivityLambda61
    ) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2072136045, false, MainActivityLambda62
    ) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1529872657, false, MainActivityLambda63
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1063741841, false, MainActivityLambda64
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        415923923, false, MainActivityLambda66
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -469066822, false, MainActivityLambda67
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        656056420, false, MainActivityLambda68
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1891181818, false, MainActivityLambda69
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -304813254, false, MainActivityLambda70
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -346464521, false, MainActivityLambda71
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -133263404, false, MainActivityLambda72
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1132728958, false, MainActivityLambda73
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -733102087, false, MainActivityLambda74
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -519485001, false, MainActivityLambda75
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -644373102, false, MainActivityLambda77
    ) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        967134872, false, MainActivityLambda78
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -356044074, false, MainActivityLambda79
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -809299727, false, MainActivityLambda80
    ) as Function2<Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1470889200, false, MainActivityLambda81
    ) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -656867001, false, MainActivityLambda82
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1959292303, false, MainActivityLambda83
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1343317253, false, MainActivityLambda84
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -515090809, false, MainActivityLambda85
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2136703284, false, MainActivityLambda86
    ) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -918423667, false, MainActivityLambda88
    ) as Function2<Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1086888203, false, MainActivityLambda89
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        300890313, false, MainActivityLambda90
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -470627420, false, MainActivityLambda91
    ) as Function2<Composer, Int, Unit>

    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1587676863, false, MainActivityLambda92
    ) as Function2<Composer, Int, Unit>

    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1807245845, false, MainActivityLambda93
    ) as Function2<Composer, Int, Unit>

    internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1167569515, false, MainActivityLambda94
    ) as Function2<Composer, Int, Unit>

    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1858727702, false, MainActivityLambda95
    ) as Function2<Composer, Int, Unit>

    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -741485570, false, MainActivityLambda96
    ) as Function2<Composer, Int, Unit>

    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -162719425, false, MainActivityLambda97
    ) as Function2<Composer, Int, Unit>

    /**
     * This entry follows the same pattern as the one-line entries: key, untracked flag and block,
     * cast to the slot's arity. Only the line wrapping differs. The same rules apply: a unique
     * key, and a declared type that matches the block.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            163831946, false, MainActivityLambda99
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1985457409, false, MainActivityLambda100
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -97093950, false, MainActivityLambda101
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1596558480, false, MainActivityLambda102
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1800032035, false, MainActivityLambda103
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -863537084, false, MainActivityLambda104
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            709501114, false, MainActivityLambda105
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -676700701, false, MainActivityLambda106
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -336302227, false, MainActivityLambda107
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is another ColumnScope entry in the middle of a run of RowScope entries. Check the
     * receiver of each neighbouring field separately rather than assuming a run shares one type.
     */
    internal val lambda_69: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1493842985, false, MainActivityLambda108
        ) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_70: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1383867023, false, MainActivityLambda110
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            440758044, false, MainActivityLambda111
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1407542997, false, MainActivityLambda112
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1353046466, false, MainActivityLambda113
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -153669521, false, MainActivityLambda114
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1186711657, false, MainActivityLambda115
    ) as Function2<Composer, Int, Unit>

    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1630011688, false, MainActivityLambda116
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1775663162, false, MainActivityLambda117
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            924505465, false, MainActivityLambda118
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1856518339, false, MainActivityLambda119
    ) as Function2<Composer, Int, Unit>

    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            134445971, false, MainActivityLambda121
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1125314295, false, MainActivityLambda122
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1953471570, false, MainActivityLambda123
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1214976436, false, MainActivityLambda124
    ) as Function2<Composer, Int, Unit>

    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1023735670, false, MainActivityLambda125
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1185388381, false, MainActivityLambda126
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -916022196, false, MainActivityLambda127
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -320963858, false, MainActivityLambda128
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            408656216, false, MainActivityLambda129
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1035040014, false, MainActivityLambda130
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1346263611, false, MainActivityLambda132
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1566562499, false, MainActivityLambda133
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1390586814, false, MainActivityLambda134
    ) as Function2<Composer, Int, Unit>

    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1447967427, false, MainActivityLambda135
    ) as Function2<Composer, Int, Unit>

    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            773670622, false, MainActivityLambda136
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(
        480297337, false, MainActivityLambda137
    ) as Function2<Composer, Int, Unit>

    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1809634084, false, MainActivityLambda138
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            921894672, false, MainActivityLambda139
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -88967924, false, MainActivityLambda140
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1855934553, false, MainActivityLambda141
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * From here the blocks restart at low numbers (MainActivityLambda3 onward) while the field
     * numbers keep rising. This makes it easy to pair a new field with an already-used block by
     * mistake. Two fields wrapping the same block under different keys would compose as separate
     * groups.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            270938175, false, MainActivityLambda3
        ) as Function2<Composer, Int, Unit>

    internal val lambda_101: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1279626260, false, MainActivityLambda4
        ) as Function2<Composer, Int, Unit>

    internal val lambda_102: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2087272358, false, MainActivityLambda5
        ) as Function2<Composer, Int, Unit>

    internal val lambda_103: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1066969840, false, MainActivityLambda6
        ) as Function2<Composer, Int, Unit>

    internal val lambda_104: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -648628751, false, MainActivityLambda7
        ) as Function2<Composer, Int, Unit>

    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            565284794, false, MainActivityLambda8
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -565784477, false, MainActivityLambda9
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            110258467, false, MainActivityLambda10
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1026772867, false, MainActivityLambda11
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -324876539, false, MainActivityLambda12
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1785348748, false, MainActivityLambda14
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_111: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            559278006, false, MainActivityLambda15
        ) as Function2<Composer, Int, Unit>

    internal val lambda_112: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1272475925, false, MainActivityLambda16
        ) as Function2<Composer, Int, Unit>

    internal val lambda_113: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1653198019, false, MainActivityLambda17
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1040719216, false, MainActivityLambda18
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_115: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1702529780, false, MainActivityLambda19
        ) as Function2<Composer, Int, Unit>

    internal val lambda_116: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1188620574, false, MainActivityLambda20
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_117: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -241866348, false, MainActivityLambda21
        ) as Function2<Composer, Int, Unit>

    internal val lambda_118: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            708238269, false, MainActivityLambda22
        ) as Function2<Composer, Int, Unit>

    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1499131837, false, MainActivityLambda23
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_120: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2092688895, false, MainActivityLambda25
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_121: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            739232013, false, MainActivityLambda26
        ) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            509960356, false, MainActivityLambda27
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_123: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            2030977037, false, MainActivityLambda28
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_124: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -364237541, false, MainActivityLambda29
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_125: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1258872620, false, MainActivityLambda30
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_126: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -766983886, false, MainActivityLambda31
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_127: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1457985243, false, MainActivityLambda32
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_128: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -394345597, false, MainActivityLambda33
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_129: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -518913450, false, MainActivityLambda34
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_130: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            471768998, false, MainActivityLambda36
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_131: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1516903784, false, MainActivityLambda37
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_132: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1693000377, false, MainActivityLambda38
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_133: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1614566537, false, MainActivityLambda39
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_134: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            797579836, false, MainActivityLambda40
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_135: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -990656155, false, MainActivityLambda41
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_136: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -438617975, false, MainActivityLambda42
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_137: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -471522062, false, MainActivityLambda43
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_138: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            870927434, false, MainActivityLambda44
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -850115704, false, MainActivityLambda45
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the last ColumnScope entry. Together with lambda_18, lambda_19, lambda_69 and
     * lambda_121, these are the only fields whose receiver is ColumnScope. All the other receiver
     * fields take RowScope.
     */
    internal val lambda_140: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            614927887, false, MainActivityLambda47
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Adding an entry at the end means choosing a key not used by any other field here. A repeated
     * key in the same place of a composition can make two different blocks share remembered state.
     */
    internal val lambda_141: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2120407949, false, MainActivityLambda48
        ) as Function2<Composer, Int, Unit>
}
