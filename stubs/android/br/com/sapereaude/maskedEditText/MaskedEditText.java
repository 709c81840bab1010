// Stand-in (stubs/android) for the br.com.sapereaude.maskedEditText library, which no registry serves; see the README.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stands in for the MaskedEditText library (not served by the registry): an EditText that lays
 * its input out on a mask, where '#' takes one typed character and any other character is written
 * as is (past the input type's filter), e.g. mask "+7 (###) ###" and input "70123" give "+7 (701) 23".
 */
public class MaskedEditText extends AppCompatEditText {
    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context) {
        this(context, null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mask == null || formatting) {
                    return;
                }
                String shown = format(s.toString());
                if (!shown.equals(s.toString())) {
                    InputFilter[] filters = s.getFilters();
                    formatting = true;
                    s.setFilters(new InputFilter[0]);
                    s.replace(0, s.length(), shown);
                    s.setFilters(filters);
                    formatting = false;
                }
            }
        });
    }

    public void setMask(String mask) {
        this.mask = mask;
        setText(getText());
    }

    public String getMask() {
        return mask;
    }

    /** Without keepHint the hint set so far is dropped. */
    public void setKeepHint(boolean keepHint) {
        if (!keepHint) {
            setHint(null);
        }
    }

    /** The typed characters (the text less the mask's own characters in their places) laid out on the mask. */
    private String format(String text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i >= mask.length() || mask.charAt(i) == '#' || mask.charAt(i) != c) {
                raw.append(c);
            }
        }
        StringBuilder shown = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            shown.append(mask.charAt(i) == '#' ? raw.charAt(next++) : mask.charAt(i));
        }
        return shown.toString();
    }
}
