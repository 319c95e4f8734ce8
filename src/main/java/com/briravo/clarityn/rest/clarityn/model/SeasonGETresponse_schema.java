/*
 * Response body grouping four entries under the field names Grass, Tree, Weed and Spores, all of
 * type Grass. equals and hashCode both cover all four fields in the same order. toString reflects
 * every field through Commons Lang.
 */
package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class SeasonGETresponse_schema {

    /**
     * The field has the same name as its type; in expressions inside this class a bare Grass
     * resolves to the field, while in type positions it still names the class.
     */
    @Expose
    private Grass Grass;
    /**
     * Tree, Weed and Spores reuse the Grass type, so all four entries share one shape; with Gson's
     * default naming, the capitalized field names are also the JSON keys.
     */
    @Expose
    private Grass Tree;
    @Expose
    private Grass Weed;
    @Expose
    private Grass Spores;

    /**
     * 
     * @return
     *     The Grass
     */
    public Grass getGrass() {
        return Grass;
    }

    /**
     * 
     * @param Grass
     *     The Grass
     */
    public void setGrass(Grass Grass) {
        this.Grass = Grass;
    }

    /**
     * 
     * @return
     *     The Tree
     */
    public Grass getTree() {
        return Tree;
    }

    /**
     * 
     * @param Tree
     *     The Tree
     */
    public void setTree(Grass Tree) {
        this.Tree = Tree;
    }

    /**
     * 
     * @return
     *     The Weed
     */
    public Grass getWeed() {
        return Weed;
    }

    /**
     * 
     * @param Weed
     *     The Weed
     */
    public void setWeed(Grass Weed) {
        this.Weed = Weed;
    }

    /**
     * 
     * @return
     *     The Spores
     */
    public Grass getSpores() {
        return Spores;
    }

    /**
     * 
     * @param Spores
     *     The Spores
     */
    public void setSpores(Grass Spores) {
        this.Spores = Spores;
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The fields are appended in the same order as in equals, so objects that are equal field
        // by field produce the same hash; a null field adds a fixed contribution.
        return new HashCodeBuilder().append(Grass).append(Tree).append(Weed).append(Spores).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SeasonGETresponse_schema)) return false;
        SeasonGETresponse_schema rhs = (SeasonGETresponse_schema) other;
        // Each pair of non-null fields is compared with Grass.equals, and a pair of nulls counts
        // as equal.
        return new EqualsBuilder().append(Grass, rhs.Grass).append(Tree, rhs.Tree).append(Weed, rhs.Weed).append(Spores, rhs.Spores).isEquals();
    }
}
