package unnamed

/**
 * 线程安全模式的枚举类。
 *
 *取值如下:
 *
 *[SYNCHRONIZED]
 *
 *[PUBLICATION]
 *
 *[NONE]
 */
enum class LazySafetyMode {

    /**
     * Declaration order fixes the ordinals: SYNCHRONIZED 0, PUBLICATION 1, NONE 2.
     */
    SYNCHRONIZED,
    PUBLICATION,
    NONE
}
