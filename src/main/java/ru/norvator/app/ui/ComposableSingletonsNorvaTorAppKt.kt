/*
 * Creates one composable lambda wrapper per field and keeps it for the life of the process, so
 * every read of a field returns the same instance rather than a fresh lambda. Each field passes
 * composableLambdaInstance an integer key, the flag false and a block object named
 * NorvaTorAppLambda plus a number. It then casts the returned wrapper to the plain function type
 * its callers invoke. The object holds no mutable state: all fields are assigned together, in
 * declaration order, on the first access to any member, and none is ever reassigned, so callers
 * may read them in any order.
 */
package ru.norvator.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the composable lambda singletons, each created once under its own key.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$NorvaTorAppKt` {
  /**
   * composableLambdaInstance wraps the block in a composable lambda object identified by the first
   * argument, and false makes the wrapper untracked, which fits a block that every caller shares
   * instead of rebuilding it per composition. The returned wrapper implements the function
   * interfaces of many arities, so the cast only chooses which one callers see. Here it is the
   * three-argument form: a RowScope receiver first, then the Composer, then the Int change flags.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-528079904, false, NorvaTorAppLambda1) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The two-argument form takes no receiver, only the Composer and the Int change flags, and
   * matches slots typed as a composable with no parameters. Field index and block number are
   * unrelated: lambda_2 wraps NorvaTorAppLambda23, not NorvaTorAppLambda2, so find a field's code by
   * the block it names.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1089155172, false, NorvaTorAppLambda23) as Function2<Composer, Int, Unit>

  /**
   * Traced example: reading lambda_3 returns the wrapper built from key 48863333, false and
   * NorvaTorAppLambda34. Invoking that wrapper with a Composer and change flags opens a group under
   * key 48863333 and runs NorvaTorAppLambda34 inside it.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(48863333, false, NorvaTorAppLambda34) as Function2<Composer, Int, Unit>

  /**
   * Keys are ordinary signed 32-bit values, and negative ones such as -528079904 in lambda_1 work
   * the same as positive ones. The composer records the key for the wrapper's group, so editing a
   * key here makes an existing composition treat this content as new at every place it is used.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1293337938, false, NorvaTorAppLambda45) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1863427297, false, NorvaTorAppLambda56) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Kotlin erases Function2's type arguments at run time, so this cast checks only that the
   * wrapper is some Function2 and never checks the Composer and Int types. That unchecked part is
   * why the object suppresses UNCHECKED_CAST.
   */
  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-814304923, false, NorvaTorAppLambda67) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1854596762, false, NorvaTorAppLambda78) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1021099088, false, NorvaTorAppLambda89) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(97931662, false, NorvaTorAppLambda100) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_10 wraps NorvaTorAppLambda2 and lambda_11 wraps NorvaTorAppLambda13, so block numbers
   * jump about as the field index climbs. No arithmetic on a field's index gives its block name.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> =
      composableLambdaInstance(791652905, false, NorvaTorAppLambda2) as Function2<Composer, Int, Unit>

  /**
   * As a RowScope extension, this block needs a RowScope value as its first argument. It can
   * therefore go only to a slot that supplies one, such as a Row's content, and inside it RowScope
   * modifiers like weight are in reach.
   */
  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1688724226, false, NorvaTorAppLambda13) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1286157771, false, NorvaTorAppLambda15) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(942371594, false, NorvaTorAppLambda16) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(841903091, false, NorvaTorAppLambda17) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-245573901, false, NorvaTorAppLambda18) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1262527140, false, NorvaTorAppLambda19) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1686722007, false, NorvaTorAppLambda20) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_18 through lambda_22 all use the receiver-free form. A content lambda with no receiver
   * fits any slot typed as a parameterless composable, but not one that passes a scope receiver.
   */
  internal val lambda_18: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2134225813, false, NorvaTorAppLambda21) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1624461508, false, NorvaTorAppLambda22) as Function2<Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-364331185, false, NorvaTorAppLambda24) as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2005214050, false, NorvaTorAppLambda25) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-410880417, false, NorvaTorAppLambda26) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-743867018, false, NorvaTorAppLambda27) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function2<Composer, Int, Unit> =
      composableLambdaInstance(937503855, false, NorvaTorAppLambda28) as Function2<Composer, Int, Unit>

  internal val lambda_25: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1136382969, false, NorvaTorAppLambda29) as Function2<Composer, Int, Unit>

  internal val lambda_26: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1971230329, false, NorvaTorAppLambda30) as Function2<Composer, Int, Unit>

  internal val lambda_27: Function2<Composer, Int, Unit> =
      composableLambdaInstance(93918832, false, NorvaTorAppLambda31) as Function2<Composer, Int, Unit>

  internal val lambda_28: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1984504271, false, NorvaTorAppLambda32) as Function2<Composer, Int, Unit>

  /**
   * The LazyItemScope receiver is the shape of content given to a lazy list's item builder. Inside
   * it, item modifiers such as fillParentMaxWidth are available.
   */
  internal val lambda_29: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1283873751, false, NorvaTorAppLambda33) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_30: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-516973087, false, NorvaTorAppLambda35) as Function2<Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-482996601, false, NorvaTorAppLambda36) as Function2<Composer, Int, Unit>

  /**
   * The declared receiver type is what callers compile against, so it has to agree with the
   * receiver the block really expects. Because of erasure, a disagreement is not caught when this
   * field is initialized.
   */
  internal val lambda_32: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1717098767, false, NorvaTorAppLambda37) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_33: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-415751134, false, NorvaTorAppLambda38) as Function2<Composer, Int, Unit>

  internal val lambda_34: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-101595463, false, NorvaTorAppLambda39) as Function2<Composer, Int, Unit>

  internal val lambda_35: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1030518426, false, NorvaTorAppLambda40) as Function2<Composer, Int, Unit>

  internal val lambda_36: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2081056833, false, NorvaTorAppLambda41) as Function2<Composer, Int, Unit>

  internal val lambda_37: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1260416817, false, NorvaTorAppLambda42) as Function2<Composer, Int, Unit>

  internal val lambda_38: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-411169875, false, NorvaTorAppLambda43) as Function2<Composer, Int, Unit>

  internal val lambda_39: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1918708534, false, NorvaTorAppLambda44) as Function2<Composer, Int, Unit>

  internal val lambda_40: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1359969124, false, NorvaTorAppLambda46) as Function2<Composer, Int, Unit>

  internal val lambda_41: Function2<Composer, Int, Unit> =
      composableLambdaInstance(19296577, false, NorvaTorAppLambda47) as Function2<Composer, Int, Unit>

  /**
   * lambda_42 is the only field with an AnimatedVisibilityScope receiver, the content form that
   * AnimatedVisibility passes. Inside it, the scope's transition and the animateEnterExit modifier
   * are available.
   */
  internal val lambda_42: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
      composableLambdaInstance(896149365, false, NorvaTorAppLambda48) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

  /**
   * lambda_43 is one of seven LazyItemScope fields, along with lambda_29, lambda_72, lambda_73,
   * lambda_82, lambda_84 and lambda_85. Each has its own key and block, so they are not
   * interchangeable even though their types match.
   */
  internal val lambda_43: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1693475774, false, NorvaTorAppLambda49) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_44: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-340645743, false, NorvaTorAppLambda50) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_45: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1781804584, false, NorvaTorAppLambda51) as Function2<Composer, Int, Unit>

  internal val lambda_46: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1872076569, false, NorvaTorAppLambda52) as Function2<Composer, Int, Unit>

  internal val lambda_47: Function2<Composer, Int, Unit> =
      composableLambdaInstance(249523268, false, NorvaTorAppLambda53) as Function2<Composer, Int, Unit>

  internal val lambda_48: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1717190977, false, NorvaTorAppLambda54) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_49: Function2<Composer, Int, Unit> =
      composableLambdaInstance(591194503, false, NorvaTorAppLambda55) as Function2<Composer, Int, Unit>

  internal val lambda_50: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1799176016, false, NorvaTorAppLambda57) as Function2<Composer, Int, Unit>

  internal val lambda_51: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1836725199, false, NorvaTorAppLambda58) as Function2<Composer, Int, Unit>

  internal val lambda_52: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1533236902, false, NorvaTorAppLambda59) as Function2<Composer, Int, Unit>

  internal val lambda_53: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1406853832, false, NorvaTorAppLambda60) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The ColumnScope receiver suits content placed in a vertical layout slot. Inside it,
   * ColumnScope's weight and horizontal align modifiers apply.
   */
  internal val lambda_54: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-354604403, false, NorvaTorAppLambda61) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_55: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-572762539, false, NorvaTorAppLambda62) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_56: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1948655955, false, NorvaTorAppLambda63) as Function2<Composer, Int, Unit>

  /**
   * lambda_57 and lambda_58 repeat the ColumnScope form with different keys, 1684444192 and
   * -1268078183, so each opens its own group even when both are used in the same parent.
   */
  internal val lambda_57: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1684444192, false, NorvaTorAppLambda64) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_58: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1268078183, false, NorvaTorAppLambda65) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_59: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2119570119, false, NorvaTorAppLambda66) as Function2<Composer, Int, Unit>

  /**
   * Reading any one field, this one included, makes the JVM run the object's initializer, which
   * builds every wrapper from lambda_1 to lambda_110 at once. Class initialization runs a single
   * time, even when several threads read a field for the first time together.
   */
  internal val lambda_60: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1225077745, false, NorvaTorAppLambda68) as Function2<Composer, Int, Unit>

  internal val lambda_61: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-371412686, false, NorvaTorAppLambda69) as Function2<Composer, Int, Unit>

  internal val lambda_62: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-677356422, false, NorvaTorAppLambda70) as Function2<Composer, Int, Unit>

  internal val lambda_63: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1831612308, false, NorvaTorAppLambda71) as Function2<Composer, Int, Unit>

  internal val lambda_64: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2052347982, false, NorvaTorAppLambda72) as Function2<Composer, Int, Unit>

  internal val lambda_65: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1836193723, false, NorvaTorAppLambda73) as Function2<Composer, Int, Unit>

  internal val lambda_66: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1330157638, false, NorvaTorAppLambda74) as Function2<Composer, Int, Unit>

  internal val lambda_67: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-34390515, false, NorvaTorAppLambda75) as Function2<Composer, Int, Unit>

  internal val lambda_68: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1441438693, false, NorvaTorAppLambda76) as Function2<Composer, Int, Unit>

  internal val lambda_69: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1282960872, false, NorvaTorAppLambda77) as Function2<Composer, Int, Unit>

  internal val lambda_70: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1651240087, false, NorvaTorAppLambda79) as Function2<Composer, Int, Unit>

  internal val lambda_71: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2111459782, false, NorvaTorAppLambda80) as Function2<Composer, Int, Unit>

  /**
   * lambda_72 and lambda_73 are adjacent LazyItemScope wrappers around blocks 81 and 82. Only
   * their keys and blocks tell them apart.
   */
  internal val lambda_72: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-818428284, false, NorvaTorAppLambda81) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_73: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(927118161, false, NorvaTorAppLambda82) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_74: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1249147833, false, NorvaTorAppLambda83) as Function2<Composer, Int, Unit>

  internal val lambda_75: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2000239049, false, NorvaTorAppLambda84) as Function2<Composer, Int, Unit>

  internal val lambda_76: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1120561898, false, NorvaTorAppLambda85) as Function2<Composer, Int, Unit>

  internal val lambda_77: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-244798791, false, NorvaTorAppLambda86) as Function2<Composer, Int, Unit>

  internal val lambda_78: Function2<Composer, Int, Unit> =
      composableLambdaInstance(984652543, false, NorvaTorAppLambda87) as Function2<Composer, Int, Unit>

  internal val lambda_79: Function2<Composer, Int, Unit> =
      composableLambdaInstance(785830653, false, NorvaTorAppLambda88) as Function2<Composer, Int, Unit>

  internal val lambda_80: Function2<Composer, Int, Unit> =
      composableLambdaInstance(479419508, false, NorvaTorAppLambda90) as Function2<Composer, Int, Unit>

  internal val lambda_81: Function2<Composer, Int, Unit> =
      composableLambdaInstance(382086581, false, NorvaTorAppLambda91) as Function2<Composer, Int, Unit>

  internal val lambda_82: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(614264493, false, NorvaTorAppLambda92) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_83: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1625146353, false, NorvaTorAppLambda93) as Function2<Composer, Int, Unit>

  internal val lambda_84: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-707559730, false, NorvaTorAppLambda94) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_85: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-114510729, false, NorvaTorAppLambda95) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * lambda_86 and lambda_87 return to the RowScope form. Only a caller that supplies a RowScope,
   * for example a row-shaped content slot, can invoke them.
   */
  internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-816707813, false, NorvaTorAppLambda96) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(549204357, false, NorvaTorAppLambda97) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_88: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1152910921, false, NorvaTorAppLambda98) as Function2<Composer, Int, Unit>

  internal val lambda_89: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1615002021, false, NorvaTorAppLambda99) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_90: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1625379438, false, NorvaTorAppLambda101) as Function2<Composer, Int, Unit>

  internal val lambda_91: Function2<Composer, Int, Unit> =
      composableLambdaInstance(576007437, false, NorvaTorAppLambda102) as Function2<Composer, Int, Unit>

  internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2023416709, false, NorvaTorAppLambda103) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_93: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-242254963, false, NorvaTorAppLambda104) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_94: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(245792143, false, NorvaTorAppLambda105) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_95: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2078535444, false, NorvaTorAppLambda106) as Function2<Composer, Int, Unit>

  internal val lambda_96: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-418550002, false, NorvaTorAppLambda107) as Function2<Composer, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(170505197, false, NorvaTorAppLambda108) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(581115563, false, NorvaTorAppLambda109) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_99: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1895460102, false, NorvaTorAppLambda110) as Function2<Composer, Int, Unit>

  /**
   * lambda_100 wraps NorvaTorAppLambda3, and lambda_101 to lambda_109 continue with blocks 4 to 12.
   * Low block numbers therefore appear near both the start and the end of the object.
   */
  internal val lambda_100: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-545881643, false, NorvaTorAppLambda3) as Function2<Composer, Int, Unit>

  internal val lambda_101: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1798489726, false, NorvaTorAppLambda4) as Function2<Composer, Int, Unit>

  internal val lambda_102: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-889305859, false, NorvaTorAppLambda5) as Function2<Composer, Int, Unit>

  /**
   * lambda_103 is a RowScope wrapper in a run of mostly receiver-free fields. Check the declared
   * type, not the neighbouring fields, before passing it to a slot.
   */
  internal val lambda_103: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1486219362, false, NorvaTorAppLambda6) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_104: Function2<Composer, Int, Unit> =
      composableLambdaInstance(53406841, false, NorvaTorAppLambda7) as Function2<Composer, Int, Unit>

  internal val lambda_105: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1850058705, false, NorvaTorAppLambda8) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_106: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1634496579, false, NorvaTorAppLambda9) as Function2<Composer, Int, Unit>

  internal val lambda_107: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1810553393, false, NorvaTorAppLambda10) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_108 is a ColumnScope wrapper around NorvaTorAppLambda11. It shares its receiver type
   * with lambda_54, lambda_55, lambda_57, lambda_58 and lambda_110.
   */
  internal val lambda_108: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1402269291, false, NorvaTorAppLambda11) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_109: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1395342833, false, NorvaTorAppLambda12) as Function2<Composer, Int, Unit>

  /**
   * A new field follows the same recipe: a function type whose receiver matches the block, a fresh
   * key, the false flag and the cast. Being a val in this object, it joins the single
   * initialization pass with the others.
   */
  internal val lambda_110: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-362998151, false, NorvaTorAppLambda14) as Function3<ColumnScope, Composer, Int, Unit>
}
