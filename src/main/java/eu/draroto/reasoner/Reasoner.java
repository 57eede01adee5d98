package eu.draroto.reasoner;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Interface of the reasoner
 *
 */
public interface Reasoner {

    /**
     * add the new application fact
     * @param appID
     */
    void addApplication(short appID);

    /**
     * remove an application fact
     * @param appID
     */
    void removeApp(short appID);

    /**
     * call the stop flag
     * @param appID
     */
    void stopApp(short appID);

    /**
     * check if the app can be started given current sensors
     * @param appID ID of the application
     * @return boolean value
     */
    boolean canBeStarted(short appID);

    /**
     * check if the app can be deployed given the current network configuration
     * @param appID
     * @return boolean value
     */
    boolean canBeDeployed(short appID);

    /**
     * checks if the required changes (remove/add) can be made at the node
     * @param changes required changes
     * @return boolean value
     */
    boolean canPerformReconf(Vector changes);

    /**
     * returns required changes to the changes at this node
     * @param appID
     * @return Vector with changes
     */
    Vector getRequiredChanges(short appID);

    /**
     * insert a new sensor fact
     * @param sensorID
     * @param sensorType
     * @param frequency
     */
    void addSensor(String sensorID, String sensorType, int frequency);

    /**
     * remove the sensor fact
     * @param sensorID
     */
    void removeSensor(String sensorID);

    /**
     * get the sensor type of a given sensor
     * @param sensorId
     * @return String with sensor type if exists, null otherwise
     */
    String getSensorTypeByID(String sensorId);

    /**
     * check if the given sensor type is supported locally
     * @param sensorType
     * @return String with sensor type if exists, null otherwise
     */
    String isSensorType(String sensorType);

    /**
     * checks whether a given sensor with a given name is plugged it
     * @param sensorID
     * @return boolean value
     */
    boolean isSensorIDPlugged(String sensorID);

    /**
     * checks whether the sensor of a given type is plugged it
     * @param sensorType
     * @return boolean value
     */
    boolean isSensorTypePlugged(String sensorType);

    /**
     * check if the changes (addition/retraction) breaks the policy
     * @return Vector with changes
     */
    Vector checkPolicy();

    /**
     * check if the changes breaks the policy when a new version of a component is advertised
     * @return Vector with changes
     */
    Vector checkPolicyPA();

    /**
     * returns a list of fact that should be retracted
     * @param policy
     * @return String with terms to retract
     */
    String getTermsToRetract(String policy);

    /**
     * insert the mapping between the component's required sensors and provided sensors (actual names of resources)
     * @param appID
     * @param requiredSensors
     * @param mappedSensors
     */
    void mapsTo(short appID, List requiredSensors, List mappedSensors);

    /**
     * get actual name of a sensor used by a component
     * @param appID
     * @param sensorName
     * @return String the actual sensor name if exists, null otherwise
     */
    String getRealName(short appID, String sensorName);

    /**
     * get the name that will be used by a given component
     * @param appID
     * @param sensorName
     * @return
     */
    String getVirtualName(short appID, String sensorName);

    /**
     * add the settings fact for a given component
     * @param appID
     * @param settingType field name of the settings fact
     * @param attribute setting type
     */
    void setupSettings(short appID, String settingType, List attribute);

    /**
     * remove the sensor mapping in case of the number-based reconfiguration
     * @param appID
     * @param sensorsToRemove list of old sensors
     * @param sensorsToAdd list of new sensors
     */
    void replaceSensorName(short appID, String sensorsToRemove, String sensorsToAdd);

    /**
     * get a list of groups that the node supports
     * @param appID
     * @return List of groups
     */
    List getSupportedGroups(short appID);

    /**
     * add the supportedGroups fact for a given component
     * @param appID
     * @param supportedGroups
     */
    void setGroups(short appID, List supportedGroups);

    /**
     * add the criticality fact for a given component
     * @param appID
     * @param criticality
     */
    void setCriticality(short appID, String criticality);

    /**
     * insert a predefined string as a first-order fact
     * @param fact
     */
    void insertFact(String fact);

    /**
     *  retract a predefined string as a first-order fact
     * @param fact
     */
    void retractFact(String fact);

    /**
     * return a table with virtual-real sensor names
     * @param appID
     * @return Hashtable with virtual-real name mapping
     */
    Hashtable getVirtualSensorNames(short appID);

    /**
     * return a table with the opposite mapping (real-virtual)
     * @return Hashtable with real-virtual sensor names mapping
     */
    Hashtable getRealSensorNames();            

    /**
     * call making fact from the retrieved event
     * @param appID
     */
    void registerEvents(short appID);

    /**
     * return the nodeID
     * @return String of the node ID
     */
    String getNodeID();

    /**
     * update the fact with the old property and the new one
     * @param property
     * @param value
     */
    void updateNodeProfile(String property, List value);

    /**
     * get the priority of a given component
     * @param appID
     * @return String with the priority value of the component
     */
    String getPriority(short appID);

    /**
     * check if the WiFi connection is currently active
     * @return boolean value
     */
    boolean isWifiActive();

    /**
     * get the period of broadcasting for a given criticality
     * @param criticality
     * @return int value
     */
    int getBroadcastPeriod(String criticality);
}
