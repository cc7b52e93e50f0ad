package mark.rob.lockpattern.utils;

import android.content.Context;

import java.util.List;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.Cell;

/**
 * Turns a pattern into the chars that are stored, and back. The pattern screen loads the class
 * named by meta-data "encrypterClass" or {@link Mark_Rob_AlpSettings.Security#getEncrypterClass}
 * with its public no-argument constructor; without one it stores the pattern's SHA-1.
 */
public interface Mark_Rob_Encrypter {

    char[] encrypt(Context context, List<Cell> pattern);

    List<Cell> decrypt(Context context, char[] encryptedPattern);
}
