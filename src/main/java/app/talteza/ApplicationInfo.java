/*
 * Holds the two optional attributes of an application element, Aid and ApplicationLabel, which the
 * constructor reads from XML and toElement writes back unchanged under talteza:Application.
 */
package app.talteza;

public class ApplicationInfo extends app.xml.TaltezaObject
{
  private String aid;
  private String applicationLabel;

  public ApplicationInfo(app.xml.XmlElement xmlElement)
  {
    this.aid = null;
    this.applicationLabel = null;

    // An absent attribute leaves its field null, and toElement then omits it, so an element with
    // neither attribute comes back as a bare talteza:Application.
    if (hasAttribute(xmlElement, "Aid"))
    {
      this.aid = getAttribute(xmlElement, "Aid");
    }
    if (hasAttribute(xmlElement, "ApplicationLabel"))
    {
      this.applicationLabel = getAttribute(xmlElement, "ApplicationLabel");
    }
  }

  public String getAid()
  {
    return this.aid;
  }

  public String getApplicationLabel()
  {
    return this.applicationLabel;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:Application");
    if (this.aid != null)
    {
      setAttribute(xmlElement, "Aid", this.aid);
    }
    if (this.applicationLabel != null)
    {
      setAttribute(xmlElement, "ApplicationLabel", this.applicationLabel);
    }
    return xmlElement;
  }
}
