/*
 * Sugar ORM record of one order step, holding counts for four products (b03, b06, b12, p34) in
 * three groups: plain, Empty and Except. Each new instance gets a random UUID stepId and starts in
 * the WAITING status. isAllEmpty tells whether the step carries any quantity at all, and toString
 * dumps every field for logging.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.UUID;

public class OrderStep extends SugarRecord<OrderStep> {

    @Ignore
    public static final String PENDING = "pending";
    @Ignore
    public static final String DONE = "done";
    @Ignore
    public static final String WAITING = "waiting";

    private int b03;
    private int b06;
    private int b12;
    private int p34;

    private int b03Empty;
    private int b06Empty;
    private int b12Empty;
    private int p34Empty;

    private int b03Except;
    private int b06Except;
    private int b12Except;
    private int p34Except;

    private String stepId;
    private String status;

    /**
     * Sets all twelve counts to zero and generates a fresh stepId. Every instance built through
     * this constructor therefore starts empty, with its own id, in the WAITING status.
     */
    public OrderStep(){
        b03 = 0;
        b06 = 0;
        b12 = 0;
        p34 = 0;

        b03Empty = 0;
        b06Empty = 0;
        b12Empty = 0;
        p34Empty = 0;

        b03Except = 0;
        b06Except = 0;
        b12Except = 0;
        p34Except = 0;

        stepId = UUID.randomUUID().toString();
        status = WAITING;

    }

    /**
     * True only when all twelve counts equal zero. A single non-zero value, negative ones
     * included, makes it false. For example, b12Empty = 2 with all others 0 returns false.
     */
    public boolean isAllEmpty() {
        return (b03 == 0)
            && (b06 == 0)
            && (b12 == 0)
            && (p34 == 0)

            && (b03Empty == 0)
            && (b06Empty == 0)
            && (b12Empty == 0)
            && (p34Empty == 0)

            && (b03Except == 0)
            && (b06Except == 0)
            && (b12Except == 0)
            && (p34Except == 0)
        ;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string. The constants above are the values the class itself uses.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public int getB03() {
        return b03;
    }

    public void setB03(int b03) {
        this.b03 = b03;
    }

    public int getB06() {
        return b06;
    }

    public void setB06(int b06) {
        this.b06 = b06;
    }

    public int getB12() {
        return b12;
    }

    public void setB12(int b12) {
        this.b12 = b12;
    }

    public int getP34() {
        return p34;
    }

    public void setP34(int p34) {
        this.p34 = p34;
    }

    public int getB03Empty() {
        return b03Empty;
    }

    public void setB03Empty(int b03Empty) {
        this.b03Empty = b03Empty;
    }

    public int getB06Empty() {
        return b06Empty;
    }

    public void setB06Empty(int b06Empty) {
        this.b06Empty = b06Empty;
    }

    public int getB12Empty() {
        return b12Empty;
    }

    public void setB12Empty(int b12Empty) {
        this.b12Empty = b12Empty;
    }

    public int getP34Empty() {
        return p34Empty;
    }

    public void setP34Empty(int p34Empty) {
        this.p34Empty = p34Empty;
    }

    public int getB03Except() {
        return b03Except;
    }

    public void setB03Except(int b03Except) {
        this.b03Except = b03Except;
    }

    public int getB06Except() {
        return b06Except;
    }

    public void setB06Except(int b06Except) {
        this.b06Except = b06Except;
    }

    public int getB12Except() {
        return b12Except;
    }

    public void setB12Except(int b12Except) {
        this.b12Except = b12Except;
    }

    public int getP34Except() {
        return p34Except;
    }

    public void setP34Except(int p34Except) {
        this.p34Except = p34Except;
    }

    public String getStepId() {
        return stepId;
    }

    /**
     * Replaces the UUID generated in the constructor, for example with an id received from
     * elsewhere.
     */
    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    /**
     * Lists the counts in declaration order (plain, then Empty, then Except), followed by the
     * quoted stepId and status.
     */
    @Override
    public String toString() {
        return "OrderStep{" +
                "b03=" + b03 +
                ", b06=" + b06 +
                ", b12=" + b12 +
                ", p34=" + p34 +
                ", b03Empty=" + b03Empty +
                ", b06Empty=" + b06Empty +
                ", b12Empty=" + b12Empty +
                ", p34Empty=" + p34Empty +
                ", b03Except=" + b03Except +
                ", b06Except=" + b06Except +
                ", b12Except=" + b12Except +
                ", p34Except=" + p34Except +
                ", stepId='" + stepId + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
