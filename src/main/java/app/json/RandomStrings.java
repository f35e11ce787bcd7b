/*
 * Builds a string of ASCII letters of the requested length, choosing upper or lower case for each
 * character; a length of zero or less gives an empty string.
 */
package app.json;

import java.util.Random;

public abstract class RandomStrings {

    public static String randomLetters(int length) {
        //字母A-Z a-z 大小写
        final long currentTimeMillis = System.currentTimeMillis();
        final Random random = new Random(currentTimeMillis);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Picks the case (0 or 1) from the time-seeded generator, while the letter itself
            // comes from Math.random.
            int r = random.nextInt(2);

            switch (r) {
                case 0: //A-Z
                    // Math.round of a value in 0..25 plus 65 gives 65..90, which is 'A'..'Z';
                    // adding 97 instead gives 'a'..'z'.
                    sb.append((char) (Math.round(Math.random() * 25 + 65)));
                    break;
                case 1: //a-z
                    sb.append((char) (Math.round(Math.random() * 25 + 97)));
                    break;
                default:

            }
        }
        return sb.toString();
    }

}
