/*
 * Lists article kinds, each bound to the drawable resource id of its icon, which getIcon returns;
 * NONE is Article's fallback for a missing type.
 */
package com.lorlaro.atopedia.core.data.article;

import com.lorlaro.atopedia.R;

public enum ArticleType {
    CONTACT(R.drawable.ic_article_contact),
    PHOTO(R.drawable.ic_article_photo),
    VIDEO(R.drawable.ic_article_video),
    MEDICAL(R.drawable.ic_article_medical),
    NONE(R.drawable.ic_article_empty);

    private int icon;

    public int getIcon() {
        return icon;
    }

    private ArticleType(int icon) {
        this.icon = icon;
    }
}
