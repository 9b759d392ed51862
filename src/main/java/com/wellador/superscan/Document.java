/*
 * Holds one document row; imagePath stores its page files joined by '|'.
 */
package com.wellador.superscan;

public class Document {
    public long id; public String uuid; public String designation; public String famille; public String imagePath; public String dateModification; public int synced;
    public Document(long id,String uuid,String designation,String famille,String imagePath,String dateModification,int synced){
        this.id=id; this.uuid=uuid; this.designation=designation; this.famille=famille; this.imagePath=imagePath; this.dateModification=dateModification; this.synced=synced;
    }
    /**
     * Null or blank gives no pages; "a.jpg|b.jpg" gives two, so firstPage() is "a.jpg" and
     * pageCount() is 2.
     */
    public String[] pagePaths(){ return imagePath==null || imagePath.trim().isEmpty() ? new String[0] : imagePath.split("\\|"); }
    public String firstPage(){ String[] p=pagePaths(); return p.length==0 ? "" : p[0]; }
    public int pageCount(){ return pagePaths().length; }
}
