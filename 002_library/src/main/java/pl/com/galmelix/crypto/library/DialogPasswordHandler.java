package pl.com.galmelix.crypto.library;

import java.util.GregorianCalendar;
import java.util.logging.Level;

import javax.swing.JDialog;

import pl.com.galmelix.common.checks.SystemChecks;
import pl.com.galmelix.common.checks.ValidityChecker;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.gui.DialogFactory;
import pl.com.galmelix.crypto.library.c.MessageManagerLib;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenPasswordDialog;
import pl.com.galmelix.digitalsignature.gui.dialogs.PasswordDialog;
import pl.com.galmelix.logging.EventLogger;
import pl.com.galmelix.logging.LogEvent;

public class DialogPasswordHandler implements IPasswordHandler {
    private int maxPasswordCount = 0;
    private JDialog dialog = null;

    @Override
    public void setMaxPasswordCount(int maxPasswordCount) {
        this.maxPasswordCount = maxPasswordCount;
    }

    public JDialog getDialog() {
        return dialog;
    }

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public synchronized void getPassword(KeyCertInfo keyCert,
                                         PasswordContainer passContainer, boolean repeated) throws PasswordException {
        TaskProcessor[] processors = ProcessorRegistry.getProcessors();
        if ((processors != null) || (dialog == null)) {
            dialog = (JDialog) DialogFactory.createDialog();
        }

        PasswordDialog d = new PasswordDialog(dialog, true, MessageManagerLib.getMessage(messageKeys[1]),
                MessageManagerLib.getMessage(messageKeys[0]), MessageManagerLib.getMessage(messageKeys[2]),
                keyCert, repeated, WindowProvider.getWindow());
        boolean checksEnabled = SystemChecks.isEnabled();
        if (processors != null) {
            if (!checksEnabled) {
                EventLogger.log(Level.INFO, LogEvent.DISPLAY_PIN_WINDOW);
            }
            EventLogger.log(Level.INFO, LogEvent.DISPLAY_PIN_WINDOW);
        } else {
            if (checksEnabled && (maxPasswordCount != 0)) {
                d.setMaxPasswordCount(maxPasswordCount);
            }
            EventLogger.log(Level.INFO, LogEvent.DISPLAY_PIN_WINDOW);
        }
        d.setVisible(true);
        if (processors != null) {
            if (d.isSaveRequested()) {
                passContainer.setPasswordValidity(keyCert, d.getPassword(), 3);
                throw new PasswordException(MessageManager.getMessage(messageKeys[3]), 3003);
            }
            return;
        }
        if (d.getPassword() != null) {
            if (d.isSaveRequested()) {
                switch (d.getValidityChoice()) {
                    case 0: {
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.add(GregorianCalendar.MINUTE, d.getValidityMinutes());
                        passContainer.setPasswordValidity(keyCert, d.getPassword(), gc.getTime());
                        return;
                    }
                    case 1:
                        passContainer.setPasswordValidity(keyCert, d.getPassword(), d.getValidityMinutes());
                        return;
                    case 2: {
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.add(GregorianCalendar.YEAR, 10);
                        passContainer.setPasswordValidity(keyCert, d.getPassword(), gc.getTime());
                        return;
                    }
                    default:
                        passContainer.setPasswordValidity(keyCert, d.getPassword(), 1);
                        return;
                }
            }

            passContainer.setPasswordValidity(keyCert, d.getPassword(), 1);
            if (ValidityChecker.isValid()) {
                passContainer.setPasswordValidity(keyCert, d.getPassword(), 3);
            }
        } else {
            throw new PasswordException(MessageManager.getMessage(messageKeys[3]), 3003);
        }
    }

    /**
     * Pobranie hasła do tokena
     *
     * @param token         dane tokena
     * @param passContainer kontener z hasłami
     * @param repeated      flaga przekazywana do okna dialogowego
     * @throws PasswordException gdy nie uzyskano hasła
     */
    public synchronized void getPassword(TokenDescription token,
                                         PasswordContainer passContainer, boolean repeated) throws PasswordException {
        TaskProcessor[] processors = ProcessorRegistry.getProcessors();
        if ((processors == null) && (dialog == null)) {
            new JDialog();
        }
        TokenPasswordDialog dlg = new TokenPasswordDialog(null, token, repeated);
        dlg.setVisible(true);
        if ((processors == null) && (dlg.getPassword() != null)) {
            passContainer.setPasswordValidity(token, dlg.getPassword(), 1);
        } else {
            throw new PasswordException(null, -1);
        }
    }

    private static final String[] messageKeys;

    static {
        String[] keys = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u0006';
        int pos = -1;
        int seed = 3;
        boolean lastPart = false;
        while (true) {
            pos++;
            keys[count++] = decode(encoded.substring(pos, pos + chunkLength), seed);
            if ((pos += chunkLength) < length) {
                chunkLength = encoded.charAt(pos);
            } else if (lastPart) {
                break;
            } else {
                lastPart = true;
                encoded = "";
                length = encoded.length();
                chunkLength = '\u0006';
                pos = -1;
                seed = 104;
            }
        }
        messageKeys = keys;
    }

    // dekodowanie zakodowanych kluczy komunikatów
    private static String decode(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 79;
                    break;
                case 4:
                    key = 83;
                    break;
                case 5:
                    key = 104;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
