/*
 * Plain holder for one institute's number, schema name, language and workpath; only the schema
 * name is normalized when set.
 */
package com.teldemex.gwgconnect;

/** Institut with its schema name, language and workpath.
 */
public class Institut {
    /**
     * Typed Object, so the number is kept in whatever type the caller supplies.
     */
    Object institutsNr;
    String schemaName;

    String sprache;

    String workpath;

    public Object getInstitutsNr() {
        return institutsNr;
    }

    public void setInstitutsNr(Object institutsNr) {
        this.institutsNr = institutsNr;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        // Surrounding whitespace is trimmed, and null is stored as null.
        if(schemaName != null) schemaName = schemaName.trim();
        this.schemaName = schemaName;
    }

    public String getSprache() {
        return sprache;
    }

    public void setSprache(String sprache) {
        this.sprache = sprache;
    }

  /**
   * @param workpath The workpath to set.
   */
  public void setWorkpath(String workpath) {
    this.workpath = workpath;
  }

  public String getWorkpath() {
    return this.workpath;
  }


}
