/*
 * Holds every setting of one LDAP attribute in the e-schema. These settings are its type, OID,
 * description, three label sets, precedence, default and possible values, display and search
 * flags, offered filter operators, extensions and a type configuration bean name. Strings start
 * empty and collections and labels start empty but non-null, so a fresh definition can be written
 * out without null checks. The setters accept null, and the store test saves such nulls.
 */
package org.belsatra.dm.ldap.eschema;

import java.util.ArrayList;
import java.util.List;

import org.belsatra.dm.eschema.ESchemaLdapOperator;
import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.eschema.LocalizedLabel;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.IExtension;
import org.belsatra.dm.ldap.objects.impl.ByteString;

/**
 * The e-schema definition of one LDAP attribute. Every field starts non-null, since the XStream
 * converter writes them all.
 */
public class ESchemaAttributeDefinition implements IESchemaAttributeDefinition {

    /**
     * Fixed by the constructor, with no setter. It is the key under which class definitions store
     * this attribute.
     */
    private String attributeName;
    /**
     * Starts empty rather than null, as do oid, description and typeConfigurationBean.
     */
    private String type = "";
    private String oid = "";
    private String description = "";
    /**
     * Starts with no languages. The test fills it through getLargeLabels rather than replacing it.
     */
    private LocalizedLabel largeLabels = new LocalizedLabel();
    private LocalizedLabel printLabels = new LocalizedLabel();
    private LocalizedLabel shortLabels = new LocalizedLabel();
    /**
     * Defaults to 0. A definition saved without a precedence reads back as 0 in the store test.
     */
    private int precedence;
    /**
     * An empty string value, so isString is true and the byte array has length 0.
     */
    private IByteString defaultValue = new ByteString("");
    private List<IByteString> possibleValues = new ArrayList<IByteString>();
    /**
     * This flag and the five after it default to false until their setters run.
     */
    private boolean visible;
    private boolean multiValued;
    private boolean mandatory;
    private boolean filtrable;
    private boolean chosenInList;
    private boolean shownAtCreation;
    /**
     * The filter operators offered for this attribute. It starts empty.
     */
    private List<ESchemaLdapOperator> operators = new ArrayList<ESchemaLdapOperator>();
    private List<IExtension> extensions = new ArrayList<IExtension>();
    private String typeConfigurationBean = "";

    /**
     * Only the name is set here; every other field keeps its initial value.
     */
    public ESchemaAttributeDefinition(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalizedLabel getLargeLabels() {
        return largeLabels;
    }

    /**
     * Replaces the whole label set. A null passed here makes getLargeLabels return null.
     */
    public void setLargeLabel(LocalizedLabel largeLabels) {
        this.largeLabels = largeLabels;
    }

    public LocalizedLabel getPrintLabels() {
        return printLabels;
    }

    public void setPrintLabel(LocalizedLabel printLabels) {
        this.printLabels = printLabels;
    }

    public LocalizedLabel getShortLabels() {
        return shortLabels;
    }

    public void setShortLabel(LocalizedLabel shortLabels) {
        this.shortLabels = shortLabels;
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public IByteString getDefaultValue() {
        return defaultValue;
    }

    /**
     * Null is accepted, and the store test saves a definition whose default value is null.
     */
    public void setDefaultValue(IByteString defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the live list, so callers add values directly, as the store test does.
     */
    public List<IByteString> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<IByteString> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isFiltrable() {
        return filtrable;
    }

    public void setFiltrable(boolean filtrable) {
        this.filtrable = filtrable;
    }

    public boolean isChosenInList() {
        return chosenInList;
    }

    public void setChosenInList(boolean chosenInList) {
        this.chosenInList = chosenInList;
    }

    public boolean isShownAtCreation() {
        return shownAtCreation;
    }

    public void setShownAtCreation(boolean shownAtCreation) {
        this.shownAtCreation = shownAtCreation;
    }

    /**
     * Live list of operators, for example [EQUAL] after one add in the store test.
     */
    public List<ESchemaLdapOperator> getOperators() {
        return operators;
    }

    public void setOperators(List<ESchemaLdapOperator> operators) {
        this.operators = operators;
    }

    @Override
    public List<IExtension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<IExtension> extensions) {
        this.extensions = extensions;
    }

    public String getTypeConfigurationBean() {
        return typeConfigurationBean;
    }

    public void setTypeConfigurationBean(String typeConfigurationBean) {
        this.typeConfigurationBean = typeConfigurationBean;
    }
}
