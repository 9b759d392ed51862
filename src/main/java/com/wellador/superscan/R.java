package com.wellador.superscan;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_SuperScan = 2131690100;
        private style() {}
    }

    public static final class drawable {
        public static int badge_not_synced = 2131165305;
        public static int badge_synced = 2131165306;
        public static int ic_whatsapp = 2131165359;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_activation = 2131427356;
        public static int activity_main = 2131427359;
        public static int activity_pin = 2131427360;
        public static int activity_edit_document = 2131427357;
        public static int activity_image = 2131427358;
        public static int item_document = 2131427379;
        private layout() {}
    }

    public static final class id {
        public static int activationActivate = 2131230786;
        public static int activationDevice = 2131230787;
        public static int activationEnter = 2131230788;
        public static int activationProgress = 2131230789;
        public static int activationRetry = 2131230790;
        public static int activationSerial = 2131230791;
        public static int activationStatus = 2131230792;
        public static int activationWhatsapp = 2131230793;
        public static int list = 2131230961;
        public static int search = 2131231106;
        public static int filterFamily = 2131230910;
        public static int families = 2131230904;
        public static int settings = 2131231120;
        public static int sync = 2131231155;
        public static int restore = 2131231087;
        public static int add = 2131230795;
        public static int title = 2131231189;
        public static int syncStatus = 2131231156;
        public static int photo = 2131231069;
        public static int edit = 2131230884;
        public static int delete = 2131230858;
        public static int sharePhoto = 2131231122;
        public static int sharePdf = 2131231121;
        public static int thumb = 2131231187;
        public static int family = 2131230905;
        public static int date = 2131230852;
        public static int imageTitle = 2131230942;
        public static int pdf = 2131231066;
        public static int pageNumber = 2131231057;
        public static int previous = 2131231078;
        public static int next = 2131231031;
        public static int deletePage = 2131230859;
        public static int addPages = 2131230796;
        public static int replacePage = 2131231084;
        public static int rescanAll = 2131231086;
        public static int saveDocument = 2131231095;
        public static int cancelDocument = 2131230820;
        public static int pinCode = 2131231071;
        public static int pinMessage = 2131231072;
        public static int pinUnlock = 2131231073;
        public static int editPreview = 2131230889;
        public static int editDesignation = 2131230885;
        public static int editFamily = 2131230886;
        public static int editPrevious = 2131230890;
        public static int editNext = 2131230887;
        public static int editPageNumber = 2131230888;
        private id() {}
    }

    public static final class color {
        public static int primary = 2131034875;
        public static int primaryDark = 2131034876;
        public static int accent = 2131034137;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 2131820545;
        public static int backup_rules = 2131820544;
        private xml() {}
    }
}
