/*
 * Lists offline change requests still waiting to be handled. Phone, card and tag requests are each
 * read with one Sugar ORM query on status "waiting", and the AndroidAnnotations @EBean annotation
 * lets the class be injected.
 */
package com.dratevio.clubtotalgaz.Repository;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.TagChangeRequest;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class OfflineRepository {

    /**
     * The three methods differ only in the request class, so a new request type needs its own copy
     * of this query.
     */
    public List<ChangePhoneRequest> pendingPhoneRequest() {
        return Select.from(ChangePhoneRequest.class).where(
                Condition.prop("status").eq("waiting")
        ).list();
    }

    public List<CardChangeRequest> pendingCardRequest() {
        return Select.from(CardChangeRequest.class).where(
                Condition.prop("status").eq("waiting")
        ).list();
    }

    public List<TagChangeRequest> pendingTagRequest() {
        return Select.from(TagChangeRequest.class).where(
                Condition.prop("status").eq("waiting")
        ).list();
    }
}
