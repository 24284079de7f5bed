/*
 * Struts form bean holding one link record (id, title, url, comment and last-update time) plus, in
 * method, the name of the operation LinkAction should perform. DbUtils bean handlers fill it from
 * query rows through these setters.
 */
package links;

import java.util.Date;

import org.apache.struts.action.ActionForm;

public class LinkForm extends ActionForm {

    private Integer id_;
    private String title_;
    private String url_;
    private String comment_;
    private String method_;
    private Date lastUpdate_;

    public LinkForm() {
        // Starting with "" instead of null lets LinkAction call equals on the method of a new
        // form; "" matches no operation.
        setMethod("");
    }

    public Integer getId() {
        return id_;
    }

    public String getTitle() {
        return title_;
    }

    public String getUrl() {
        return url_;
    }

    public String getComment() {
        return comment_;
    }

    /**
     * The lower-case u makes the bean property name "lastupdate", which is the name column mapping
     * and form fields must use.
     */
    public Date getLastupdate() {
        return lastUpdate_;
    }

    public String getMethod() {
        return method_;
    }

    public void setId(Integer id) {
        this.id_ = id;
    }

    public void setTitle(String title) {
        this.title_ = title;
    }

    public void setUrl(String url) {
        this.url_ = url;
    }

    public void setComment(String comment) {
        this.comment_ = comment;
    }

    public void setLastupdate(Date lastUpdate) {
        this.lastUpdate_ = lastUpdate;
    }

    public void setMethod(String method) {
        this.method_ = method;
    }
}
