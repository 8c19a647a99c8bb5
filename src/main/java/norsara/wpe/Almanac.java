/*
 * Plain data holder for one satellite's GPS almanac. The constructor copies its thirteen arguments
 * straight into public fields. AlmanacPanel keeps instances as tree nodes and reads those fields
 * back, in declaration order, into the rows of its detail table.
 */
package norsara.wpe;

public class Almanac
{
  
  /**
   * Appears in the first row of the panel's table, and through toString as the label of this
   * almanac's node in the tree.
   */
  public String sattelite;           
                                     
  public Integer week;               
  public Float referenceTime;        
  /**
   * The panel's table labels this value in seconds. The next field has the same label there but no
   * unit.
   */
  public Float clockCorrectionS;     
  public Float clockCorrectionSS;    
  public Float eccentricity;         
  /**
   * The panel's table gives this the unit m**1/2.
   */
  public Float semiMajorAxis;        
  public Float meanAnomaly;          
  public Float perigeeArgument;      
  public Float rightAscension;       
  public Float rateOfRightAscension; 
  public Float inclination;          
  public Integer health;             
  

  public Almanac
    (
    String sattelite,           
    
    Integer week,               
    Float referenceTime,        
    Float clockCorrectionS,     
    Float clockCorrectionSS,    
    Float eccentricity,         
    Float semiMajorAxis,        
    Float meanAnomaly,          
    Float perigeeArgument,      
    Float rightAscension,       
    Float rateOfRightAscension, 
    Float inclination,          
    Integer health
    )
  {
    this.sattelite = sattelite;           
                                       
    this.week = week;               
    this.referenceTime = referenceTime;        
    this.clockCorrectionS = clockCorrectionS;     
    this.clockCorrectionSS = clockCorrectionSS;    
    this.eccentricity = eccentricity;         
    this.semiMajorAxis = semiMajorAxis;        
    this.meanAnomaly = meanAnomaly;          
    this.perigeeArgument = perigeeArgument;      
    this.rightAscension = rightAscension;       
    this.rateOfRightAscension = rateOfRightAscension; 
    this.inclination = inclination;          
    this.health = health;             
  
  }

  /**
   * JTree renders a DefaultMutableTreeNode by the toString of its user object, so this text is
   * what the almanac list shows for each entry.
   */
  public String toString()
  {
    return sattelite;
  }
  
   
}
