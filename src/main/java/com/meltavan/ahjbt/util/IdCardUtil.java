/*
 * Checks 18-character identity numbers against a weighted check character and reads birth date and
 * sex from fixed positions of a valid number. isValid gates getBirth, getSex and getSexArray,
 * which return null for any number it rejects. fifteen2Eighteen and getVerify build an
 * 18-character number from a 15-character one, using the same weights and lookup table.
 */
package com.meltavan.ahjbt.util;

/**
 * 身份证号处理类
 */
public final class IdCardUtil {

    /**
     * 校验身份证号以及身份证号的格式
     *
     * @param idCard 身份证号
     * @return <b>true</b>, 身份证号无误<p/> <b>false</b>, 身份证号不正确
     */
    public static boolean isValid(String idCard) {

        if (idCard == null || idCard.trim().equals("")) {
            return false;
        }

        // Any length other than 18 fails here.
        if (idCard.length() != 18) {
            return false;
        }

        char ch[] = idCard.substring(0, 17).toCharArray();
        int i = 0;// 遍历除去最后一位的所有的位。
        int sum = 0; // 声明加权求和变量
        // Each of the first 17 characters must be a digit and is multiplied by its weight; the sum
        // mod 11 indexes vi, where 88 is rendered as "X". Seventeen zeros give sum 0, mod 0, check
        // "1"; a single 1 at index 6 (weight 2) gives mod 2, check "X".
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int[] vi = {1, 0, 88, 9, 8, 7, 6, 5, 4, 3, 2};

        // 身份证号合规性校验（最后一位可能是X，x时，需特殊处理）
        for (; i < ch.length; i++) {
            if (ch[i] < '0' || ch[i] > '9') {
                return false;
            }
            sum += (ch[i] - '0') * weights[i];
        }
        int mod = sum % 11;
        int v = vi[mod];
        String ver = (v == 88) ? "X" : String.valueOf(v);
        // Compared ignoring case, so a lowercase "x" check character is accepted.
        if (!ver.equalsIgnoreCase(idCard.substring(17, 18))) {
            return false;
        }

        return true;
    }

    /**
     * 根据身份证号获取出生日期
     *
     * @param idcard 身份证号
     * @return 如果身份证号正确，则格式化出生日期，<br>
     * <p>如：19890731</p>
     * else return null
     */
    public static String getBirth(String idcard) {
        if (!isValid(idcard)) {
            return null;
        }
        if (idcard.length() == 15) {
            idcard = fifteen2Eighteen(idcard);
        }
        // The eight characters at indexes 6 to 13 are returned unchanged, with no check that they
        // form a real date.
        return idcard.substring(6, 14);
    }

    /**
     * 男性和女性判定
     *
     * @param idcard 身份证号
     * @return 如果身份证号正确<br>
     * ---------------------使用序数为“偶数”表示“女性”<br>
     * ---------------------else “男性”
     * else return null
     */
    public static String getSex(String idcard) {
        if (!isValid(idcard)) {
            return null;
        }
        if (idcard.length() == 15) {
            idcard = fifteen2Eighteen(idcard);
        }
        // The three digits at indexes 14 to 16 decide sex by parity: "123" is odd, giving 男, and
        // "124" is even, giving 女.
        int flagnum = Integer.parseInt(idcard.substring(14, 17));

        if (flagnum % 2 == 0) {
            return "女";
        } else {
            return "男";
        }
    }

    /**
     * 获取身份证号的性别代码
     *
     * @param idcard 身份证号
     * @return <b>1</b>--男性<br>
     * <b>2</b>--女性
     */
    public static String[] getSexArray(String idcard) {
        if (!isValid(idcard)) {
            return null;
        }
        if (idcard.length() == 15) {
            idcard = fifteen2Eighteen(idcard);
        }
        // Same parity rule, returned as code and label, such as {"2", "女"} for an even value.
        int flagnum = Integer.parseInt(idcard.substring(14, 17));

        if (flagnum % 2 == 0) {
            return new String[]{"2", "女"};
        } else {
            return new String[]{"1", "男"};
        }
    }

    /**
     * 将15位身份证号转换为18位
     *
     * @param idcard 15位身份证号
     * @return 相应的18位身份证号
     */
    public static String fifteen2Eighteen(String idcard) {
        // Inserts "19" after the first six characters, turning 15 characters into 17, then appends
        // the check character. Input shorter than 15 characters throws
        // StringIndexOutOfBoundsException.
        String idcard17 = idcard.substring(0, 6)
                + "19" + idcard.substring(6, 15);
        String verify = getVerify(idcard17);
        return idcard17 + verify;
    }

    /**
     * 获取验证位
     *
     * @param idcard 传入参数为身份证某个整数，可以是17 或 18
     * @return 成功时，结果若为X，则返回字符类型"X"<br>
     * else 返回相应的字符类型数字
     * else return null
     */
    private static String getVerify(String idcard) {

        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1};// 加权因子
        int[] vi = {1, 0, 88, 9, 8, 7, 6, 5, 4, 3, 2};// 校验字符
        int[] ai = new int[18];// 存放身份证号每一位的数字
        int sum = 0;
        int mod = 0;

        try {

            // An 18-character input is cut to its first 17 before summing.
            if (idcard.length() == 18) {
                idcard = idcard.substring(0, 17);
            }

            // Any other length skips the sum and leaves mod at 0, which yields "1"; a non-digit
            // makes parseInt throw, and the catch below returns null.
            if (idcard.length() == 17) {
                for (int i = 0; i < 17; i++) {
                    ai[i] = Integer.parseInt(idcard.substring(i, i + 1));
                }
                for (int i = 0; i < 17; i++) {
                    sum += ai[i] * weights[i];
                }

                // 加权求和的得出的结果，进行求模计算
                mod = sum % 11;
            }

            int v = vi[mod];// 通过对照表，得到最终的结果
            return (v == 88) ? "X" : String.valueOf(v);

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * private,使类不能被实例化
     */
    private IdCardUtil() {
    }
}
